/*
 * Hook contract for adding or changing process-version query parameters from one entry object.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAutoSetManuVersionParamEntryExt {
    /**
     * 设定自动查询工艺版本的条件参数值 --分录
     */
    void setFilterManuVersionEntryParam(Map<String, Object> params, DynamicObject entryDym);

}
