// Stand-in for the base platform's page cache: the values kept for one open page.
package kd.swc.hsbp.common.cache;

import java.util.Map;

import kd.bos.form.IFormView;

public class SWCPageCache {
    private final Map<String, Object> cache;

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(cache.get(key));
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
