// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    Object clone() throws CloneNotSupportedException;

    String getAlias();

    void setAlias(String alias);
}
