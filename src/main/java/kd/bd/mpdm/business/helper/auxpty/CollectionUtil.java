package kd.bd.mpdm.business.helper.auxpty;

import java.util.Collection;

/**
 * 辅助属性处理用集合工具
 */
public class CollectionUtil {

    private static final String SEPARATOR = ";";

    /**
     * 集合是否为空
     * @param collection 集合
     * @return null或无元素时为true
     */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 集合元素按顺序以分号拼接为字符串
     * @param values 字符串集合
     * @return 拼接结果，空集合为空串
     */
    public static String tranSet2String(Collection<String> values) {
        if (isNull(values)) {
            return "";
        }
        return String.join(SEPARATOR, values);
    }
}
