/*
 * Reads one production transaction type by ID through the platform's single-record cached loader.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型（mpdm_transactproduct）查询辅助类
 */
public class TransactionTypeQueryHelper {

    private static final String ENTITY = "mpdm_transactproduct";

    /**
     * 按ID获取生产事务类型
     *
     * @param id 生产事务类型ID
     * @return 生产事务类型，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
