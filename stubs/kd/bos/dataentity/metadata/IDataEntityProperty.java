// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
