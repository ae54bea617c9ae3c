/*
 * Reads a bill type's parameter record and collects the ids of the business types listed on its
 * entry rows.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 业务类型辅助类
 */
public class BizTypeHelper {

    /**
     * 单据类型参数中配置的全部业务类型
     *
     * @param billEntity 单据标识
     * @param billTypeId 单据类型ID
     * @param paramFormId 单据类型参数表单，如 bd_billtypeparameter
     * @return 业务类型ID
     */
    public static List<Long> getAllBizTypes(String billEntity, long billTypeId, String paramFormId) {
        // The list is returned even when no parameter is found, so callers get an empty list
        // rather than null.
        List<Long> bizTypeIds = new ArrayList<>(16);
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(billEntity, paramFormId, billTypeId);
        if (param != null) {
            for (DynamicObject entry : param.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizType = entry.getDynamicObject("biztypenumber");
                // Rows without a business type are skipped; repeated types are kept, so the list
                // can hold duplicate ids, in row order.
                if (bizType != null) {
                    bizTypeIds.add(bizType.getLong("id"));
                }
            }
        }
        return bizTypeIds;
    }
}
