// Stand-in for another application's micro-service (mmc/mrp INetChangeSynService), written from
// this project's calls: the call is recorded by DispatchServiceHelper; MRP's net-change records are
// mrp's own, so nothing is done here.
package kd.bos.servicehelper.dispatch;

import kd.bos.dataentity.entity.DynamicObject;

public class NetChangeSynService {

    public void synSplitManuFactureOrderRecords(DynamicObject[] newOrders) {
    }
}
