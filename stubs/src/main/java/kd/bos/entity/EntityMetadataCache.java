// Stand-in for the host platform's EntityMetadataCache: entity metadata by name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
