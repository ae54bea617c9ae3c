// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// table defines are fixed ids per entity (and entry) name, as EntityMetadataCache gives them.
package kd.bos.servicehelper.botp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entryKey);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return EntityMetadataCache.loadTableDefine(tableId);
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
    }
}
