// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a named local cache region (the project only asks for it).
package kd.bos.cache;

public class LocalMemoryCache {
    private final String region;

    public LocalMemoryCache(String region) {
        this.region = region;
    }
}
