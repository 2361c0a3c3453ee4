// Stand-in for the host platform's SessionManager: one view per page id, each with its page cache.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
    }

    public IFormView getView(String pageId) {
        return views.computeIfAbsent(String.valueOf(pageId), id -> {
            Map<String, Object> cache = new HashMap<>();
            return () -> cache;
        });
    }

    public void clear() {
        views.clear();
    }
}
