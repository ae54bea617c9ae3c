// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
