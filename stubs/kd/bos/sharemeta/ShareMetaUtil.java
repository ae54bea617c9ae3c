// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.sharemeta;

public class ShareMetaUtil {

    /** The local cache region of a form in an account. */
    public static String getLocalCacheRegion(String accountId, String formId) {
        return accountId + "_" + formId;
    }
}
