package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 生产订单品控组织服务：组织职能（bos_org 上的职能标识，如 fisqc 质检、fispurchase 采购）、
 * 职能视图下的组织委托关系，物料质检信息（bd_materialinspectinfo：物料 masterid，生产检验 productinspect）
 */
public class OrderQualityOrgService {

    private static final String MATERIAL_INSPECT = "bd_materialinspectinfo";

    /**
     * 取组织的默认职能组织：组织本身具备该职能时取本身，否则取与它有关系的该视图下首个具备该职能的组织
     *
     * @param orgId 组织ID（如生产组织）
     * @param orgFunc 组织职能标识，如 fisqc
     * @param viewType 职能视图，如 06
     * @return 职能组织ID，没有时为 0
     */
    public static long queryFisqcInitOrgId(long orgId, String orgFunc, String viewType) {
        List<Long> orgIds = queryFisqcRangeList(orgId, orgFunc, viewType);
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /**
     * 品控组织下需生产检验的物料
     *
     * @param materialIds 物料ID集合
     * @param qcOrgId 品控组织ID
     * @return “物料ID_品控组织ID” 集合
     */
    public static Set<String> queryMaterialQCIsTrueInfo(Set<Object> materialIds, Long qcOrgId) {
        Set<String> result = new HashSet<>(16);
        if (materialIds == null || materialIds.isEmpty() || qcOrgId == null) {
            return result;
        }
        QFilter[] filters = new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(MATERIAL_INSPECT, qcOrgId),
            new QFilter("masterid", "in", materialIds), new QFilter("productinspect", "=", Boolean.TRUE)};
        for (DynamicObject info : BusinessDataServiceHelper.load(MATERIAL_INSPECT, "masterid", filters)) {
            result.add(info.getLong("masterid") + "_" + qcOrgId);
        }
        return result;
    }

    /**
     * 组织是否具备该职能
     *
     * @param orgId 组织ID
     * @param orgFunc 组织职能标识，如 fisaccounting 会计核算
     * @return 具备时为 true
     */
    public static boolean checkOrgWithFisqc(long orgId, String orgFunc) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org != null && org.getBoolean(orgFunc);
    }

    /**
     * 组织可选的职能组织：组织本身具备该职能时含本身，及与它有关系的该视图下具备该职能的组织
     *
     * @param orgId 组织ID
     * @param orgFunc 组织职能标识，如 fispurchase
     * @param viewType 职能视图，如 02
     * @return 职能组织ID
     */
    public static List<Long> queryFisqcRangeList(long orgId, String orgFunc, String viewType) {
        List<Long> result = new ArrayList<>(16);
        if (checkOrgWithFisqc(orgId, orgFunc)) {
            result.add(orgId);
        }
        for (Long relOrgId : OrgUnitServiceHelper.getAllToOrg(null, viewType, orgId)) {
            if (!result.contains(relOrgId) && checkOrgWithFisqc(relOrgId, orgFunc)) {
                result.add(relOrgId);
            }
        }
        return result;
    }

    /**
     * 物料在品控组织下是否需要生产检验
     *
     * @param materialId 物料ID
     * @param qcOrgId 品控组织ID
     * @return 需要检验时为 true
     */
    public static boolean queryMaterialQCIsInspectionInfo(Object materialId, long qcOrgId) {
        return !queryMaterialQCIsTrueInfo(Collections.singleton(materialId), qcOrgId).isEmpty();
    }

    /**
     * 生产物料（物料生产信息）在品控组织下是否需要生产检验
     *
     * @param mftMaterial 物料生产信息
     * @param qcOrgId 品控组织ID
     * @return 需要检验时为 true
     */
    public static boolean getMaterialQCInfo(DynamicObject mftMaterial, long qcOrgId) {
        DynamicObject material = mftMaterial == null ? null : mftMaterial.getDynamicObject("masterid");
        return material != null && queryMaterialQCIsInspectionInfo(material.getPkValue(), qcOrgId);
    }
}
