/*
 * Gates and builds the UT agent: availability is the UT channel gate's state, and each create
 * returns a new channel.
 */
package cn.alletia.track.inner;

/**
 * UT 通道 agent 的创建；构造不得回调路由（路由在注册完成后才有实例）。
 */
public class UtRecordFactory {

    public static boolean isAvailable() {
        return ChannelGate.isOpen(ChannelType.UT);
    }

    public static ChannelAgent create() {
        return new UtRecordChannel();
    }
}
