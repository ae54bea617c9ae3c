// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the high-availability settings of a distributed cache (a plain holder).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean autoDetect;
    private final boolean fastFail;

    public DistributeCacheHAPolicy(boolean autoDetect, boolean fastFail) {
        this.autoDetect = autoDetect;
        this.fastFail = fastFail;
    }
}
