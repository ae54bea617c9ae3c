/*
 * When material-plan records are audited or enabled, turns the event's business keys into Long IDs
 * and calls the bd/sbd IMaterialBizInfoSyncService materialAttrSync service with those IDs and the
 * entity name mpdm_materialplan. Any other operation skips the call. The business keys are
 * returned in both cases.
 */
package kd.bd.mpdm.business.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * <pre>
 * desc:     mpdm_materialplan 同步物料基础扩展字段
 * </pre>
 */
public class MaterialPlanInfoAuditSynMaterialAttr implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast requires the incoming event to be an EntityEvent.
        EntityEvent entityEvent = (EntityEvent)evt;

        List<String> businessKeys = entityEvent.getBusinesskeys();

        // 审核或者启用才同步
        if ("audit".equals(entityEvent.getOperation())
            || "enable".equals(entityEvent.getOperation())) {
            // commons-lang NumberUtils.toLong turns a non-numeric key into 0. The HashSet then
            // collapses duplicates before the IDs go into the service's Object argument array.
            List<Long> ids = businessKeys.stream().map(NumberUtils::toLong)
                .collect(Collectors.toList());
            Set<Object> materialInfoIds = new HashSet<>(ids);
            DispatchServiceHelper.invokeBizService("bd", "sbd",
                "IMaterialBizInfoSyncService", "materialAttrSync",
                new Object[] {materialInfoIds, "mpdm_materialplan"});
        }
        return businessKeys;
    }
}
