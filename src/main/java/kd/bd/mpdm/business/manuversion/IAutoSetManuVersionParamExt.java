/*
 * Hook contract for filling process-version query parameters from a data model and a row index.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IAutoSetManuVersionParamExt {
    /**
     * 设定自动查询工艺版本的条件参数值 --单据体
     */
    void setFilterManuVersionParam(Map<String, Object> params, IDataModel thModel, int rowindex);
}
