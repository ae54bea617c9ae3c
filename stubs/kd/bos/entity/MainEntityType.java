// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The route of the entity's database: its application, the part of the name before "_". */
    public String getDBRouteKey() {
        return getName().substring(0, Math.max(getName().indexOf('_'), 0));
    }

    /** The entity's head table: "t_" and the entity name. */
    public String getAlias() {
        return "t_" + getName();
    }
}
