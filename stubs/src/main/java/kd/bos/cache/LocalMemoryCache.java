// Stand-in for the host platform's LocalMemoryCache: a named in-process cache.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache extends ConcurrentHashMap<String, Object> {
}
