/*
 * Reads one field of another application's parameter form and treats it as an on/off switch.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调用其他应用的系统参数
 */
public class SystemCallParamHelper {

    /**
     * 参数是否启用
     * @param paramEntity 参数表单标识，如sbs_scmcapplevelparam（供应链应用级参数）
     * @param paramKey 参数标识，如INV0003（启用批号主档）
     * @return 参数已保存且为启用时为true
     */
    public static boolean isEnable(String paramEntity, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne(paramEntity, paramKey, null);
        // A parameter form that was never saved gives null and so false.
        return param != null && param.getBoolean(paramKey);
    }
}
