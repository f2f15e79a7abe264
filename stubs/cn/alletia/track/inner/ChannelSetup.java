// Stand-in for the UT application setup the engine starts with.
package cn.alletia.track.inner;

public interface ChannelSetup {
    boolean isEnabled();

    boolean isDebug();

    String getChannelId();

    String getTtid();

    UserLinkProvider getUserLinkProvider();

    CollectorSpec createCollectorSpec();

    boolean isMainSwitchOn();
}
