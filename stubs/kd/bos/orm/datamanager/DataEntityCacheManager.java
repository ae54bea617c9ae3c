// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the store keeps no cache of loaded objects, so there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType dataEntityType) {
    }

    public void removeByDt() {
    }
}
