/*
 * Finds the BOMs that own given BOM entries and locks them as a group through DataMutex before a
 * replacement plan changes them. getBomIdMap gives the BOM ids and numbers, batchRequire locks all
 * of them or none, and releaseLock frees what batchRequire recorded. The caller holds the success
 * set between lock and release. Lock and release both build their parameters with lockParam, so
 * they address the same lock.
 */
package kd.bd.mpdm.common.bombasedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替代方案更新BOM的工具类：查找分录所属BOM，更新前锁定BOM，更新后释放
 */
public class ReplaceUpdateBomUtils {

    private static final String BOM_ENTITY = "pdm_mftbom";
    /**
     * 与BOM修改共用的数据锁分组与操作，BOM被编辑时不能被替代方案更新
     */
    private static final String GROUP_ID = "default";
    private static final String OPERATION_KEY = "modify";

    /**
     * 获取BOM分录所属的BOM
     *
     * @param bomEntryIdSet BOM分录ID
     * @return key:BOM ID，value:BOM编码
     */
    public static Map<Long, String> getBomIdMap(Set<Long> bomEntryIdSet) {
        Map<Long, String> bomMap = new HashMap<>(16);
        if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            return bomMap;
        }
        QFilter qFilter = new QFilter("entry.id", "in", bomEntryIdSet);
        for (DynamicObject bom : QueryServiceHelper.query(BOM_ENTITY, "id,number", new QFilter[] { qFilter })) {
            // Several entries of one BOM collapse into one map key.
            bomMap.put(bom.getLong("id"), bom.getString("number"));
        }
        return bomMap;
    }

    /**
     * 批量锁定BOM；全部锁定成功时，锁定的BOM ID记入lockSuccessfulIdSet，由调用方释放；
     * 有BOM已被锁定时，释放本次已锁定的BOM并返回提示
     *
     * @param bomMap              key:BOM ID，value:BOM编码
     * @param lockSuccessfulIdSet 锁定成功的BOM ID
     * @return 空串为全部锁定成功，否则为提示信息
     */
    public static String batchRequire(Map<Long, String> bomMap, Set<Long> lockSuccessfulIdSet) {
        if (bomMap == null || bomMap.isEmpty()) {
            return "";
        }
        List<Map<String, Object>> requireParams = new ArrayList<>(bomMap.size());
        for (Entry<Long, String> bom : bomMap.entrySet()) {
            Map<String, Object> param = lockParam(bom.getKey());
            // The BOM number is added only to lock requests; release uses the plain lockParam
            // fields.
            param.put("dataObjNumber", bom.getValue());
            param.put("isStrict", true);
            requireParams.add(param);
        }
        StringBuilder lockedBoms = new StringBuilder();
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> result = dataMutex.batchrequire(requireParams);
            for (Entry<Long, String> bom : bomMap.entrySet()) {
                // The result is keyed by the id as text, matching dataObjId; an id missing from
                // the result counts as not locked.
                if (Boolean.TRUE.equals(result.get(String.valueOf(bom.getKey())))) {
                    lockSuccessfulIdSet.add(bom.getKey());
                } else {
                    // Numbers of BOMs that could not be locked are comma-joined, e.g. B01,B02, for
                    // the message.
                    lockedBoms.append(lockedBoms.length() > 0 ? "," : "").append(bom.getValue());
                }
            }
        }
        if (lockedBoms.length() == 0) {
            return "";
        }
        // All or nothing: any failure releases every id in the set and empties it, so the caller
        // has nothing left to release.
        releaseLock(lockSuccessfulIdSet);
        lockSuccessfulIdSet.clear();
        return String.format(ResManager.loadKDString("BOM：%1$s 正被其他操作锁定，请稍后再试。", "ReplaceUpdateBomUtils_0",
                "bd-mpdm-common", new Object[0]), lockedBoms);
    }

    /**
     * 释放BOM锁
     *
     * @param lockSuccessfulIdSet 锁定成功的BOM ID
     */
    public static void releaseLock(Set<Long> lockSuccessfulIdSet) {
        // Null or empty input returns without creating a mutex.
        if (lockSuccessfulIdSet == null || lockSuccessfulIdSet.isEmpty()) {
            return;
        }
        List<Map<String, Object>> releaseParams = new ArrayList<>(lockSuccessfulIdSet.size());
        for (Long bomId : lockSuccessfulIdSet) {
            releaseParams.add(lockParam(bomId));
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(releaseParams);
        }
    }

    /**
     * Builds the fields a lock is identified by: the BOM id as text, the group, the entity and the
     * operation.
     */
    private static Map<String, Object> lockParam(Long bomId) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("dataObjId", String.valueOf(bomId));
        param.put("groupId", GROUP_ID);
        param.put("entityKey", BOM_ENTITY);
        param.put("operationKey", OPERATION_KEY);
        return param;
    }
}
