/*
 * Decides, for a manufacturing BOM bill, whether the material's auxiliary properties are enabled
 * and whether they must be entered. Both static methods accept either a production-data record
 * (bd_materialmftinfo) or a material record and resolve it to its bd_material row, which they read
 * from the cache. A change type whose purpose is "B" turns both checks off.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造BOM属性校验的业务辅助类
 */
public class MFTBomValidateBusiness {

    /**
     * 判断单据上的制造BOM是否必须录入辅助属性
     * @param matInfoObj 生产数据对象
     * @param typeObj 变更类型对象
     * @param createOrgObj 组织
     * @return
     */
    public static  boolean isAuxpMustInput(DynamicObject matInfoObj, DynamicObject typeObj,
        DynamicObject createOrgObj) {
        // A missing production-data or change-type object means no check applies, so the answer is
        // false.
        if (matInfoObj == null || typeObj == null) {
            return false;
        }

        String purpose = typeObj.getString("purpose");
        if ("B".equals(purpose)) {
            // PLM不做控制
            return false;
        }
        boolean isbompauxattmust = false;
        DynamicObject matObj = null;
        // 物料可以从生产数据或物料里面获取
        String entityName = matInfoObj.getDynamicObjectType().getName();
        // A production-data record carries the must-input flag itself and points to its material
        // through masterid; any other object is taken as the material, and the flag is looked up
        // instead.
        if ("bd_materialmftinfo".equals(entityName)) {
            isbompauxattmust = matInfoObj.getBoolean("isbompauxattmust");
            matObj = matInfoObj.getDynamicObject("masterid");
        }
        else {
            matObj = matInfoObj;
            // The flag comes from this material's production-data record for createOrgObj's
            // organization, so createOrgObj must be non-null on this branch; when no such record
            // exists, the flag stays false.
            QFilter matfilter = new QFilter("masterid", "=", matInfoObj.getLong("id"));
            QFilter orgfilter = new QFilter("createorg", "=", createOrgObj.getLong("id"));
            DynamicObject materialInfo =
                BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", "isbompauxattmust", new QFilter[]{
                    matfilter, orgfilter});
            if (materialInfo != null) {
                isbompauxattmust = materialInfo.getBoolean("isbompauxattmust");
            }
        }
        // Only the isuseauxpty switch and the isaffectplan column of the auxiliary-property rows
        // are loaded, which is all the checks below read.
        QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
            "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[]{matFilter});
        boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (!isuseauxpty) {
            return false;
        }
        //有一个影响计划的辅助属性类型，即必须要填写辅助属性
        DynamicObjectCollection auxpCol = loadMatObj.getDynamicObjectCollection("auxptyentry");
        boolean flag = false;
        // One plan-affecting row is enough. For example, rows false, true, false set flag at the
        // second row and stop the loop.
        for (DynamicObject auxpObj : auxpCol) {
            boolean isaffectplan = auxpObj.getBoolean("isaffectplan");
            if (isaffectplan) {
                flag = true;
                break;
            }
        }
		// True needs both a plan-affecting auxiliary property and the must-input flag; either one
		// alone gives false.
		if (flag) {
			if (isbompauxattmust) {
				return true;
			}
		}
       
        
        return false;
    }

    /**
     * 判断物料是否启用辅助属性
     * @param matInfoObj 生产数据对象
     * @param typeObj 变更类型对象
     * @param createOrgObj 组织
     * @return
     */
    public static boolean isAuxpEnable(DynamicObject matInfoObj, DynamicObject typeObj,
        DynamicObject createOrgObj) {
        if (matInfoObj == null || typeObj == null) {
            return false;
        }
        String purpose = typeObj.getString("purpose");
        if ("B".equals(purpose)) {
            // PLM不做控制
            return false;
        }
        String entityName = matInfoObj.getDynamicObjectType().getName();
        DynamicObject matObj = null;
        // The production-data record is resolved to its material, and anything else is the
        // material itself; createOrgObj is never read in this method.
        if ("bd_materialmftinfo".equals(entityName)) {
            matObj = matInfoObj.getDynamicObject("masterid");
        }
        else {
            matObj = matInfoObj;
        }
        QFilter matFilter = new QFilter("id", "=", matObj.getLong("id"));
        DynamicObject loadMatObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
            "id,isuseauxpty,auxptyentry.isaffectplan", new QFilter[]{matFilter});
        // Unlike isAuxpMustInput, the answer depends only on the material's isuseauxpty switch,
        // and the loaded auxiliary-property rows are not read.
        boolean isuseauxpty = loadMatObj.getBoolean("isuseauxpty");
        if (isuseauxpty) {
            return true;
        }
        return false;
    }

}
