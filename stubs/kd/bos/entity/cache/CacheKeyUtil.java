// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The current account's id. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
