// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    Object clone() throws CloneNotSupportedException;

    String getAlias();

    void setAlias(String alias);
}
