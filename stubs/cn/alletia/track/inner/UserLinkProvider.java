// Stand-in for the UT user-link provider type.
package cn.alletia.track.inner;

public interface UserLinkProvider {
}
