// Stand-in of the UC game SDK (outside service): base class of the objects that receive its events.
package cn.gundam.sdk.shell.even;

/**
 * Events reach the subclass's methods annotated with {@link Subscribe}, private ones included.
 */
public abstract class SDKEventReceiver {
}
