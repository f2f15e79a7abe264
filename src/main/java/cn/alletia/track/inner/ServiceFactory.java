/*
 * Singleton that returns a new, unbound InitStatusReporter on each call; the caller must bind it.
 */
package cn.alletia.track.inner;

/**
 * 内部服务的创建入口。
 */
public class ServiceFactory {

    private static final ServiceFactory INSTANCE = new ServiceFactory();

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    public InitStatusReporter createInitStatusReporter() {
        return new InitStatusReporter();
    }
}
