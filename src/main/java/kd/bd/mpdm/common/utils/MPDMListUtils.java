/*
 * Cuts a list into consecutive batches of the given size, with the last batch holding the rest;
 * e.g. 5 items with size 2 give batches of 2, 2 and 1.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具类
 */
public class MPDMListUtils {

    /**
     * 按批大小把列表分成若干子列表（保持原顺序）
     *
     * @param size 每批大小
     * @param list 原列表
     * @return 子列表集合
     */
    public static <T> List<List<T>> getSubList(int size, List<T> list) {
        List<List<T>> subList = new ArrayList<>(16);
        if (list == null || list.isEmpty()) {
            return subList;
        }
        // size must be above 0; with 0 the loop never ends.
        for (int i = 0; i < list.size(); i += size) {
            subList.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return subList;
    }
}
