// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the app is never in a gray group.
package kd.bos.entity.gray;

public class AppGroupUtils {

    public static String getCurrentAppGroup() {
        return null;
    }

    public static boolean isGrayGroup() {
        return false;
    }

    public static String getCurrentAppGroupTableName(String tableName) {
        return tableName;
    }
}
