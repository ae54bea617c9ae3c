// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the data model of a bill form, here only its entity type.
package kd.bos.mvc.bill;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BillModel {
    private final MainEntityType mainEntityType;

    public BillModel(String entityName) {
        this.mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
