// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
