package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 表单数据取值工具类
 */
public class DynamicObjDataUtil {

    /**
     * 取表单模型中的基础资料字段值
     *
     * @param model 表单模型
     * @param field 字段标识
     * @return 基础资料，未填写或不是基础资料时为 null
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field) {
        Object value = model.getValue(field);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
