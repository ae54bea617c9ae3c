// Stand-in for another application's micro-service (scmc/sbs BillSNRelationService), written from
// this project's calls: the call is recorded by DispatchServiceHelper; there is nothing to delete.
package kd.bos.servicehelper.dispatch;

import java.util.Set;

public class BillSNRelationService {

    public void deleteSurplusRelation(String billType, Set<?> billIds, Set<?> entryIds) {
    }
}
