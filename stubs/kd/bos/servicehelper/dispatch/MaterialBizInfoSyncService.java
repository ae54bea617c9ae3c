// Stand-in for another application's micro-service (bd/sbd IMaterialBizInfoSyncService), written
// from this project's calls: the call is recorded by DispatchServiceHelper; nothing is synced here.
package kd.bos.servicehelper.dispatch;

import java.util.Set;

public class MaterialBizInfoSyncService {

    public void materialAttrSync(Set<Object> materialInfoIds, String entityName) {
        // another application's work: the neutral answer is to do nothing
    }
}
