// Stand-in for the UT component probe: this stand-in is the component, so it is present.
package cn.alletia.track.inner;

public class ComponentPresence {
    public static boolean isPresent() {
        return true;
    }
}
