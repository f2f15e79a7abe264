// Stand-in for the UT page status.
package cn.alletia.track.inner;

public enum TrackerPageStatus {
    NEW, BACK
}
