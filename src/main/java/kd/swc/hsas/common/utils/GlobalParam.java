package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/** Parameters kept for the current thread, shared by the calls of one request. */
public class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }
}
