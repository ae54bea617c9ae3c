// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// every org in the store is permitted; there is no permission cache.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static void clearAllCache() {
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : MemoryStore.loadAll("bos_org")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
        String permItemId) {
        return new HasPermOrgResult(true, getAllPermissionOrgs(userId, appId, entityNum, permItemId));
    }
}
