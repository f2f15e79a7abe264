/*
 * Declares four no-argument string getters; implementations supply the values, and this interface
 * fixes none of them.
 */
package cn.alletia.track.inner;

/**
 * 宿主构建信息，随统计与初始化请求上报。
 */
public interface BuildInfoProvider {
    String getChannel();

    String getPackageName();

    String getRuntimeVersion();

    String getBuildTime();
}
