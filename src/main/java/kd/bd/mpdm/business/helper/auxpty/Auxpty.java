/*
 * Immutable pair of a flexible auxiliary property id and its display text, set once in the
 * constructor.
 */
package kd.bd.mpdm.business.helper.auxpty;

/**
 * 辅助属性：bd_flexauxprop辅助属性id与其显示名称（属性名:值;...）
 */
public class Auxpty {

    private final String id;
    private final String name;

    public Auxpty(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
