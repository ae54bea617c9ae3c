/*
 * Turns JSON text into an object with one shared Jackson ObjectMapper, returning null for blank or
 * unparsable input instead of throwing.
 */
package kd.bd.mpdm.business.helper.auxpty;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 辅助属性值（json）解析工具
 */
public class JsonUtil {

    private static final Log logger = LogFactory.getLog(JsonUtil.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * json字符串转为对象
     * @param json json字符串
     * @param clazz 目标类型
     * @return 对象；空串或无法解析时为null
     */
    public static <T> T readValue(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            logger.error("JsonUtil.readValue: " + json, e);
            return null;
        }
    }
}
