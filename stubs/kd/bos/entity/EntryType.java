// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
