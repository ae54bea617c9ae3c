// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
