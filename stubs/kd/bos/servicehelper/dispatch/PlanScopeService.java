// Stand-in for another application's micro-service (mpscmm/msplan IPlanScopeService), written
// from this project's calls: the call is recorded by DispatchServiceHelper; plan scopes are not enabled.
package kd.bos.servicehelper.dispatch;

public class PlanScopeService {

    public boolean isEnablePlanScope() {
        return false;
    }
}
