// Stand-in for another application's micro-service (mpscmm/msplan IPlanScopeService), written
// from this project's calls: the call is recorded by DispatchServiceHelper. It answers the stored
// setting: the enableplanscope field of the msplan_planscopeparam object; off when none is stored.
package kd.bos.servicehelper.dispatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanScopeService {

    public boolean isEnablePlanScope() {
        DynamicObject param = QueryServiceHelper.queryOne("msplan_planscopeparam", "enableplanscope", null);
        return param != null && param.getBoolean("enableplanscope");
    }
}
