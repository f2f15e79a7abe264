package cn.alletia.track.inner;

/**
 * 任务执行线程：NETWORK 为后台网络线程池，UI 为主线程。
 */
public enum ExecutorType {
    NETWORK, UI
}
