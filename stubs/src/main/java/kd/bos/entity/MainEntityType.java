// Stand-in for the host platform's MainEntityType: metadata of a main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
