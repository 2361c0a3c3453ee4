package kd.swc.hsas.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/** Parameters kept in the current account's local memory cache "bd", which BizDataValidator clears. */
public class GlobalParam {

    public static Object get(String key) {
        return cache().get(key);
    }

    public static void set(String key, Object value) {
        cache().put(key, value);
    }

    private static LocalMemoryCache cache() {
        return CacheFactory.getCommonCacheFactory().$getLocalMemoryCache(RequestContext.get().getAccountId(), "bd");
    }
}
