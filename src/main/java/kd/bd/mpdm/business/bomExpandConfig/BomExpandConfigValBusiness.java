/*
 * Validates the entry rows of a BOM expansion definition. Each of the three checks walks the rows
 * on its own and returns an empty string when the rows pass, or a localized message otherwise. No
 * state is shared between calls, so the checks can run in any order, and a null or empty
 * collection passes every check.
 */
package kd.bd.mpdm.business.bomExpandConfig;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description bom分录校验
 */
public class BomExpandConfigValBusiness {

    /**
     * bom分录BOM类型不能重复
     */
    public String bomTypeRepeatVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";

        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }

        // Holds the BOM type ids already seen. Rows without a BOM type are skipped, and the first
        // id seen twice stops the scan, so only the first duplicate is reported, under that row's
        // type name.
        Set<Long> set = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject typeObj = entryObj.getDynamicObject("bomtype");
            if (typeObj != null) {
                long typeId = typeObj.getLong("id");
                String typeName = typeObj.getString("name");
                //存在
                if (set.contains(typeId)) {
                    errorMsg = String.format(ResManager.loadKDString("BOM类型“%1$s”出现重复，请修改。", "BomExpandConfigValBusiness_0", "bd-mpdm-business"), typeName);
                    break;
                }
                set.add(typeId);
            }
        }

        return errorMsg;
    }

    /**
     * bom分录相同用途下优先级不能重复
     */
    public String bomTypePriorityRepeatVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";

        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }

        Set<String> set = new HashSet<>(entryCol.size());
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            DynamicObject typeObj = entryObj.getDynamicObject("bomtype");
            String purpose = entryObj.getString("purpose");
            BigDecimal priority = entryObj.getBigDecimal("priority");
            if (typeObj != null && priority != null) {
                // The key joins the purpose with the integer part of the priority, e.g. purpose B
                // with priority 2.0 gives "B-2". Fractional parts are dropped, so 2.3 and 2.7 also
                // collide. Rows that lack a BOM type or a priority are not checked.
                String keyVal = purpose + "-" + priority.intValue();
                // The label shown in the message maps B and C to their own texts; any other
                // purpose, including null, gets the third label.
                String purposeName = "";
                if ("B".equals(purpose)) {
                    purposeName = ResManager.loadKDString("配置", "BomExpandConfigValBusiness_1", "bd-mpdm-business");
                } else if ("C".equals(purpose)) {
                    purposeName = ResManager.loadKDString("订单", "BomExpandConfigValBusiness_2", "bd-mpdm-business");
                } else {
                    purposeName = ResManager.loadKDString("制造", "BomExpandConfigValBusiness_3", "bd-mpdm-business");
                }
                //存在
                if (set.contains(keyVal)) {
                    errorMsg = String.format(ResManager.loadKDString("用途“%1$s”和优先级“%2$s”重复，请修改。", "BomExpandConfigValBusiness_4", "bd-mpdm-business"), purposeName, priority.intValue());
                    break;
                }
                set.add(keyVal);
            }
        }

        return errorMsg;
    }

    /**
     * 用途=配置的分录中只能维护同一种配置方式的BOM类型
     */
    public String cpnfigTypeVal(DynamicObjectCollection entryCol) {
        String errorMsg = "";
        if (entryCol == null || entryCol.isEmpty()) {
            return errorMsg;
        }
        // Holds the config type of the first purpose-B row that has a BOM type. Later purpose-B
        // rows are compared with it only when their BOM type's own purpose is also B. Unlike the
        // other checks, the loop does not stop at a mismatch, so the message stays set once any
        // row differs.
        String rowConfigType = "";
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject rowData = entryCol.get(i);
            if (rowData == null) {
                continue;
            }
            String rowPurpose = rowData.getString("purpose");
            // 用途为空
            if (StringUtils.isBlank(rowPurpose)) {
                continue;
            }
            if ("B".equals(rowPurpose)) {
                DynamicObject bomTypeDO = rowData.getDynamicObject("bomtype");
                if (bomTypeDO != null) {
                    String purpose = bomTypeDO.getString("purpose");
                    String configtype = bomTypeDO.getString("configtype");
                    if (StringUtils.isEmpty(rowConfigType)){
                        rowConfigType = configtype;
                    }else {
                        // 同一BOM展开定义中，用途=配置的分录只能维护同一种配置方式的BOM类型
                        if (StringUtils.equals("B",purpose) && !StringUtils.equals(configtype,rowConfigType)){
                            errorMsg = ResManager.loadKDString("同一BOM展开定义中，用途=配置的分录只能维护同一种配置方式的BOM类型。", "BomExpandConfigValBusiness_5", "bd-mpdm-business");
                        }
                    }
                }
            }
        }
        return errorMsg;
    }
}
