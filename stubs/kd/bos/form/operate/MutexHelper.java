// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// intent locks are not switched on.
package kd.bos.form.operate;

public class MutexHelper {

    public static boolean isOpenIntentLocks() {
        return false;
    }
}
