// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// whether the object came from the store, and which properties were changed since (a value set
// that differs from the one loaded or saved), and whether rows were removed from its entries since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<IDataEntityProperty> bizChanged = new LinkedHashSet<>();
    private boolean removedItems;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Marks the object as loaded or saved: it holds no changes any more. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        bizChanged.clear();
        removedItems = false;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        return bizChanged;
    }

    /** The properties changed since loading or saving. */
    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(bizChanged);
    }

    public boolean getDataEntityDirty() {
        return !bizChanged.isEmpty();
    }

    void setBizChanged(IDataEntityProperty property) {
        bizChanged.add(property);
    }

    void setRemovedItems() {
        removedItems = true;
    }

    public boolean getRemovedItems() {
        return removedItems;
    }
}
