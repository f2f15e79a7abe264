// Stand-in for the UT TPK item.
package cn.alletia.track.inner;

public class TpkItem {
    private String host;
    private String source;
    private String status;

    public void setHost(String host) {
        this.host = host;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return host + "," + source + "," + status;
    }
}
