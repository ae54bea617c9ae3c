// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// one in-process cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> sessionless = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return getDistributeSessionlessCache(region, null);
    }

    /**
     * Ignores the policy and keeps data in this process, while the platform's distributed cache is
     * shared across servers.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return sessionless.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return locals.computeIfAbsent(region + "/" + type, LocalMemoryCache::new);
    }
}
