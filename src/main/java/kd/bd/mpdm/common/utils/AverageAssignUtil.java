/*
 * Splits a list, in order, into the fewest groups that maxSize allows, with group sizes as even as
 * possible.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 平均分配工具类
 */
public class AverageAssignUtil {

    /**
     * 把列表平均分成若干组，每组不超过 maxSize 条（保持原顺序，各组条数最多相差 1）
     *
     * @param list 原列表
     * @param maxSize 每组最大条数
     * @return 分组后的列表
     */
    public static <T> List<List<T>> getAssignListByMaxSize(List<T> list, int maxSize) {
        List<List<T>> groups = new ArrayList<>(16);
        if (list == null || list.isEmpty()) {
            return groups;
        }
        int size = list.size();
        // E.g. 10 items with maxSize 4 give 3 groups with base 3 and remainder 1, so the sizes are
        // 4, 3, 3. A maxSize of 0 throws ArithmeticException.
        int groupCount = (size + maxSize - 1) / maxSize;
        int base = size / groupCount;
        // 前 remainder 组各多分 1 条
        int remainder = size % groupCount;
        int from = 0;
        for (int i = 0; i < groupCount; i++) {
            int to = from + base + (i < remainder ? 1 : 0);
            // Each slice is copied, so the groups are not tied to the source list.
            groups.add(new ArrayList<>(list.subList(from, to)));
            from = to;
        }
        return groups;
    }
}
