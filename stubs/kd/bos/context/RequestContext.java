// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the current user, org, tenant and account, settable, one per thread (inherited by new threads).
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT =
        new InheritableThreadLocal<RequestContext>() {
            @Override
            protected RequestContext initialValue() {
                return new RequestContext();
            }
        };

    private String userId = "1";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String globalSessionId = "session";
    private String client = "web";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Makes a copy of the context the current one of this thread. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.userId = context.userId;
        copy.orgId = context.orgId;
        copy.tenantId = context.tenantId;
        copy.accountId = context.accountId;
        copy.client = context.client;
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClient() {
        return client;
    }
}
