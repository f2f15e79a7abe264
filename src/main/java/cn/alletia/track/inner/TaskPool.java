/*
 * Routes SDK tasks by ExecutorType: UI tasks are posted through one main-looper Handler, and any
 * other type, null included, runs on a fixed pool of daemon threads created on first use.
 * Background tasks are wrapped so a Throwable goes to the handler set here rather than ending the
 * pool thread; with no handler set, it is dropped.
 */
package cn.alletia.track.inner;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告 SDK 的任务池：NETWORK 任务在后台线程池执行，UI 任务投递到主线程；后台任务的未捕获异常交给设置的处理器。
 */
public class TaskPool {

    public interface UncaughtExceptionHandler {
        void uncaughtException(Thread thread, Throwable exception);
    }

    private static volatile UncaughtExceptionHandler uncaughtExceptionHandler;
    private static ExecutorService network;
    private static int networkThreads = 2;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void setUncaughtExceptionHandler(UncaughtExceptionHandler handler) {
        uncaughtExceptionHandler = handler;
    }

    /** 设定后台线程数；只影响尚未创建的线程池。 */
    static synchronized void setNetworkThreads(int threads) {
        // At least one thread, so 0 gives 1; the call has no effect once the pool exists.
        networkThreads = Math.max(1, threads);
    }

    private static synchronized ExecutorService network() {
        if (network == null) {
            network = Executors.newFixedThreadPool(networkThreads, r -> {
                Thread thread = new Thread(r, "nga-network");
                thread.setDaemon(true);
                return thread;
            });
        }
        return network;
    }

    public static void execute(ExecutorType type, final Runnable runnable) {
        if (type == ExecutorType.UI) {
            MAIN.post(runnable);
            return;
        }
        network().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    // Read once into a local so a handler cleared on another thread cannot turn
                    // null between the check and the call.
                    UncaughtExceptionHandler handler = uncaughtExceptionHandler;
                    if (handler != null) {
                        handler.uncaughtException(Thread.currentThread(), t);
                    }
                }
            }
        });
    }
}
