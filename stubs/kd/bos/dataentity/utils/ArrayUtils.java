// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static int getLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static boolean isNotEmpty(Object[] array) {
        return getLength(array) > 0;
    }
}
