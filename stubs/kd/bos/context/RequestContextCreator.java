// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the current request context, for a task run on another thread. */
    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        RequestContext rc = new RequestContext();
        rc.setUserId(current.getUserId());
        rc.setOrgId(current.getOrgId());
        rc.setTenantId(current.getTenantId());
        rc.setAccountId(current.getAccountId());
        return rc;
    }
}
