// Stand-in for the host platform's CacheFactory: local memory caches per account and region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getLocalMemoryCache(String accountId, String region) {
        return caches.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache());
    }

    public static void clear() {
        COMMON.caches.clear();
    }
}
