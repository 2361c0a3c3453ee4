// Working replacement of the base platform's data service over the platform's ORM and database:
// an in-memory store, one process, rows per entity keyed by id.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static void clear() {
        STORE.clear();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private Map<Long, DynamicObject> rows() {
        return STORE.computeIfAbsent(entityName, k -> new ConcurrentHashMap<>());
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The fields argument is ignored here, so each matching row comes back with every stored
     * value, unlike the platform service, which loads only the properties that fields lists.
     */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows().values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length; i++) {
                match &= filters[i] == null || filters[i].test(row);
            }
            if (match) {
                result.add(row.copy());
            }
        }
        return result;
    }

    public Object[] save(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (obj.getLong("id") == 0L) {
                obj.set("id", IDS.incrementAndGet());
            }
            rows().put(obj.getLong("id"), obj.copy());
            ids.add(obj.getLong("id"));
        }
        return ids.toArray();
    }

    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            rows().put(obj.getLong("id"), obj.copy());
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject generateDynamicObject(Object pk, String fields) {
        long id = Long.parseLong(String.valueOf(pk));
        DynamicObject stored = rows().get(id);
        if (stored != null) {
            return stored.copy();
        }
        DynamicObject obj = generateEmptyDynamicObject();
        obj.set("id", id);
        return obj;
    }
}
