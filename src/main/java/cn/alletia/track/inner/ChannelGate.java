/*
 * Only the UT channel can ever open. isOpen returns true when Class.forName loads UT_ENGINE_CLASS,
 * and any Throwable, such as a missing class or a failing static initializer, counts as closed.
 */
package cn.alletia.track.inner;

/**
 * 通道闸门：通道的 SDK 在类路径上时放行。
 */
public class ChannelGate {

    public static final String UT_ENGINE_CLASS = "cn.alletia.track.inner.TrackingEngine";

    public static boolean isOpen(ChannelType type) {
        if (type != ChannelType.UT) {
            return false;
        }
        try {
            Class.forName(UT_ENGINE_CLASS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
