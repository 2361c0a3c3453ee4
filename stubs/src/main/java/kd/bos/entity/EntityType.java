// Stand-in for the host platform's EntityType: metadata of an entity or entry, able to make a new row.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityType {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public Object createInstance() {
        return new DynamicObject(name);
    }

    /** Every entry name is known: the store has no fixed schema. */
    public Map<String, EntityType> getAllEntities() {
        return new HashMap<String, EntityType>() {
            @Override
            public EntityType get(Object key) {
                return new EntityType(String.valueOf(key));
            }
        };
    }
}
