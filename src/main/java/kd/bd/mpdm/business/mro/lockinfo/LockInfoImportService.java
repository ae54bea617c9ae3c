/*
 * Creates and removes inventory lock records of the mpdm_lockinfo entity in batches. addLockInfo
 * checks every input row in a first pass and collects the distinct material, bill type, org and
 * serial values. It then loads materials, bill types and orgs once each, builds one new record per
 * unique material and serial pair, and saves them all in a single call. deleteLockInfo finds
 * records by source bill IDs plus bill type and runs the platform delete operation. Field
 * conversion, duplicate lookup and number generation come from LockInfoUtils.
 */
package kd.bd.mpdm.business.mro.lockinfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class LockInfoImportService {

    /**
     * 新增库存锁定记录
     * List<Map<String,Object>> list则为要传入的内容，其中必传值内容如下
     * map.put("orgid", 生产组织ID)
     * map.put("materialid", 物料ID)      // 物料ID为0的行会被跳过；物料ID在基础资料中不存在时会抛异常
     * map.put("sn", 序列号)
     * map.put("sourcebillid", 来源单据ID)
     * map.put("sourcebillentryid", 来源单据分录ID)
     * map.put("sourcebillno", 来源单据编号)
     * map.put("sourcebilltypeid", 单据类型ID)     // 单据类型ID不在基础资料中会抛异常
     *
     * @param list
     * @return 成功返回"ok"，异常直接抛出
     */
    public static String addLockInfo(List<Map<String, Object>> list) {
        // A null or empty list returns "ok" without any query or save.
        String returnMsg = "ok";
        if (list == null || list.isEmpty()) {
            return returnMsg;
        }
        // The 1000-row limit applies to the raw list size, so rows that are later skipped for
        // material 0 still count toward it.
        if (list.size() > 1000) {
            String errorStr = ResManager.loadKDString("数量限制条件：每次最多可输入1000条数据。", "LockInfoImportService_0",
                    "bd-mpdm-business");
            throw new KDBizException(errorStr);
        }
        Set<Long> billTypeIDSet = new HashSet<>(16);
        Set<Object> orgIDSet = new HashSet<>(16);
        Set<Object> materialIDSet = new HashSet<>(list.size());
        Set<String> snSet = new HashSet<>(list.size());
        // The first pass validates every row before any lookup or save, so one bad row rejects the
        // whole batch and nothing is written.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> dataMap = list.get(i);
            Long materialID = LockInfoUtils.objectToLong(dataMap.get("materialid"));
            // A row whose material converts to 0 is skipped before any other check, so its
            // remaining fields are never validated; the second pass skips it the same way.
            if (materialID.equals(0L)) {
                continue;
            }
            Long orgID = LockInfoUtils.objectToLong(dataMap.get("orgid"));

            String sn = LockInfoUtils.objectToString(dataMap.get("sn"));
            Long sourceBillId = LockInfoUtils.objectToLong(dataMap.get("sourcebillid"));
            Long sourceBillEntryId = LockInfoUtils.objectToLong(dataMap.get("sourcebillentryid"));
            String sourceBillNo = LockInfoUtils.objectToString(dataMap.get("sourcebillno"));
            Long sourceBillTypeid = LockInfoUtils.objectToLong(dataMap.get("sourcebilltypeid"));
            // The checks run in this order: entry ID, bill ID, bill type ID, bill number, org ID.
            // The first empty value found throws.
            if (sourceBillEntryId.equals(0L)) {
                String errorStr =
                        String.format(ResManager.loadKDString("不允许传入的来源单据分录ID为空。", "LockInfoImportService_1", "bd-mpdm-business"));
                throw new KDBizException(errorStr);
            }
            if (sourceBillId.equals(0L)) {
                String errorStr =
                        String.format(ResManager.loadKDString("不允许传入的来源单据ID为空。", "LockInfoImportService_2", "bd-mpdm-business"));
                throw new KDBizException(errorStr);
            }
            if (sourceBillTypeid.equals(0L)) {
                String errorStr = String.format(ResManager.loadKDString("不允许传入的来源单据类型ID为空。", "LockInfoImportService_3",
                        "bd-mpdm-business"));
                throw new KDBizException(errorStr);
            }
            if (StringUtils.isEmpty(sourceBillNo)) {
                String errorStr =
                        String.format(ResManager.loadKDString("不允许传入的来源单据编号为空。", "LockInfoImportService_4", "bd-mpdm-business"));
                throw new KDBizException(errorStr);
            }
            if (orgID.equals(0L)) {
                String errorStr =
                        String.format(ResManager.loadKDString("传入的生产组织ID为空。", "LockInfoImportService_5", "bd-mpdm-business"));
                throw new KDBizException(errorStr);
            }
            // The serial number is collected without an emptiness check, unlike the source bill
            // fields.
            materialIDSet.add(materialID);
            billTypeIDSet.add(sourceBillTypeid);
            snSet.add(sn);
            orgIDSet.add(orgID);
        }
        // 根据对应物料，序列号查询一次记录再查询是否有重复的
        Set<String> doubleDataSet = LockInfoUtils.checkDoubleData(materialIDSet, snSet);
        // Each lookup runs once over the de-duplicated ID sets instead of once per row.
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(materialIDSet);
        Map<Object, DynamicObject> billTypeMap = getBillTypesCacheList(billTypeIDSet);
        Map<Object, DynamicObject> orgMap = OrgQueryHelper.getDataCacheBySet(orgIDSet);
        Set<String> doubleDataSet2 = new HashSet<>(list.size());
        List<DynamicObject> dyList = new ArrayList<>(list.size());
        // The second pass reads the same maps again and relies on the first pass having already
        // rejected rows with empty required fields.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> dataMap = list.get(i);
            Long materialID = LockInfoUtils.objectToLong(dataMap.get("materialid"));
            if (materialID.equals(0L)) {
                continue;
            }
            Long orgID = LockInfoUtils.objectToLong(dataMap.get("orgid"));
            String sn = LockInfoUtils.objectToString(dataMap.get("sn"));
            Long sourceBillId = LockInfoUtils.objectToLong(dataMap.get("sourcebillid"));
            Long sourceBillEntryId = LockInfoUtils.objectToLong(dataMap.get("sourcebillentryid"));
            String sourceBillNo = LockInfoUtils.objectToString(dataMap.get("sourcebillno"));
            Long sourceBillTypeId = LockInfoUtils.objectToLong(dataMap.get("sourcebilltypeid"));

            // For example, material 100 with serial "A1" gives key "100-A1". The row is skipped if
            // that key is already stored or already appeared earlier in this batch, so the first
            // occurrence in the list wins.
            String keyString = String.valueOf(materialID) + "-" + sn;
            if (doubleDataSet.contains(keyString)) {
                continue;
            }
            if (doubleDataSet2.contains(keyString)) {
                continue;
            }
            // The key is recorded before the lookup checks below, but any failure there throws and
            // aborts the whole call.
            doubleDataSet2.add(keyString);
            DynamicObject material = materialMap.get(materialID);
            DynamicObject billtype = billTypeMap.get(sourceBillTypeId);
            DynamicObject org = orgMap.get(orgID);
            // A bill type, material or org that is missing from the loaded maps throws before
            // saveData runs, so a batch is saved completely or not at all by this method.
            if (billtype == null) {
                String errorStr = String.format(
                        ResManager.loadKDString("传入的来源单据类型ID（%1$s）在基础资料中无法找到，请检查。", "LockInfoImportService_6", "bd-mpdm-business",
                                String.valueOf(sourceBillTypeId)));
                throw new KDBizException(errorStr);
            }
            if (material == null) {
                String errorStr =
                        String.format(ResManager.loadKDString("传入的物料ID（%1$s）在基础资料中无法找到，请检查。", "LockInfoImportService_7",
                                "bd-mpdm-business", String.valueOf(materialID)));
                throw new KDBizException(errorStr);
            }
            if (org == null) {
                String errorStr =
                        String.format(ResManager.loadKDString("传入的生产组织ID（%1$s）在基础资料中无法找到，请检查。", "LockInfoImportService_8",
                                "bd-mpdm-business", String.valueOf(orgID)));
                throw new KDBizException(errorStr);
            }

            DynamicObject lockInfo = newLockInfo(org, material, sn, sourceBillId, sourceBillEntryId, sourceBillNo, billtype);
            dyList.add(lockInfo);
        }
        // If every row was skipped, dyList is empty and saveData returns without saving, yet "ok"
        // is still returned.
        saveData(dyList);
        return returnMsg;
    }

    /**
     * Builds an unsaved record with status "C" and enable "1", the same values
     * getBillTypesCacheList requires of bill types. The number comes from
     * LockInfoUtils.genLockNumber using the material and serial.
     */
    private static DynamicObject newLockInfo(DynamicObject org, DynamicObject material, String sn, Long sourceBillId,
            Long sourceBillEntryId, String sourceBillNo, DynamicObject billtype) {
        DynamicObject lockInfo = ORM.create().newDynamicObject("mpdm_lockinfo");
        lockInfo.set("createorg", org);
        lockInfo.set("material", material);
        lockInfo.set("sn", sn);
        lockInfo.set("number", LockInfoUtils.genLockNumber(material, sn));
        lockInfo.set("sourcebillentryid", sourceBillEntryId);
        lockInfo.set("sourcebillid", sourceBillId);
        lockInfo.set("sourcebillno", sourceBillNo);
        lockInfo.set("sourcetype", billtype);
        lockInfo.set("status", "C");
        lockInfo.set("enable", "1");
        return lockInfo;
    }

    /**
     * Deletes every lock record whose source bill ID is in the list and whose source type matches
     * billtypeid. An empty or null list returns "ok" before billtypeid is checked.
     */
    public static String deleteLockInfo(List<Long> sourceBillIDList, Long billtypeid) {
        String returnMsg = "ok";
        if (sourceBillIDList == null || sourceBillIDList.isEmpty()) {
            return returnMsg;
        }
        if (billtypeid.equals(0L)) {
            String errorStr =
                    String.format(ResManager.loadKDString("不允许传入的来源单据类型ID为空。", "LockInfoImportService_3", "bd-mpdm-business"));
            throw new KDBizException(errorStr);
        }
        // The two conditions are ANDed, so records of the same source bill under another bill type
        // are kept.
        QFilter qFilter = new QFilter("sourcebillid", "in", sourceBillIDList);
        qFilter.and(new QFilter("sourcetype.id", "=", billtypeid));
        Set<Long> delIDSet = new HashSet<>(16);
        // Only primary keys are read, under alias KEY_ID. The try-with-resources block closes the
        // DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-LockInfoUtils-checkDoubleData",
                "mpdm_lockinfo",
                "id KEY_ID", new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                delIDSet.add(row.getLong("KEY_ID"));
            }
        }
        // When no record matches, the delete operation is not invoked and "ok" is returned.
        if (delIDSet.isEmpty()) {
            return returnMsg;
        }
        // The option sets the ishasright, ignorewarn and ignoreinteraction variables to true
        // before the delete operation runs.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        OperationResult delResult = OperationServiceHelper.executeOperate("delete", "mpdm_lockinfo",
                delIDSet.toArray(), option);
        // Success is judged by comparing counts: if fewer primary keys succeed than were
        // requested, the collected error messages are thrown as one exception.
        Set<Object> success = new HashSet<>(delResult.getSuccessPkIds());
        if (success.size() != delIDSet.size()) {
            String error = getErrorString(delResult);
            throw new KDBizException(error);
        }
        return returnMsg;
    }

    /**
     * Joins the message of every error or validation entry, each followed by a space. The result
     * is empty if the operation reported none.
     */
    private static String getErrorString(OperationResult delResult) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo errInfo : delResult.getAllErrorOrValidateInfo()) {
            sb.append(errInfo.getMessage());
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Declared synchronized static, so concurrent saveData calls in one JVM are serialized on the
     * class object. A null or empty list is ignored.
     */
    private synchronized static void saveData(List<DynamicObject> dyList) {
        if ((dyList == null) || dyList.isEmpty()) {
            return;
        }

        // All records go to SaveServiceHelper.save in one array, so the batch is written by a
        // single save call.
        DynamicObject[] dyColl = dyList.toArray(new DynamicObject[dyList.size()]);
        SaveServiceHelper.save(dyColl);
    }

    /**
     * The properties are comma-separated with no trailing comma, as loadFromCache expects a
     * selector list.
     */
    private static String getBillTypeSelectProperties() {
        StringBuilder sf = new StringBuilder();
        sf.append("id,");
        sf.append("number,");
        sf.append("name,");
        sf.append("isdefault,");
        sf.append("billformid");
        return sf.toString();
    }

    // 获取单据类型缓存数据
    private static Map<Object, DynamicObject> getBillTypesCacheList(Set<Long> billTypeIDSet) {
        // Only bill types that are enabled ("1") and have status "C" are loaded. A disabled or
        // unaudited type is therefore absent from the map, and addLockInfo reports it as not
        // found.
        QFilter qFilter = new QFilter("id", "in", billTypeIDSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadFromCache("bos_billtype",
                getBillTypeSelectProperties(), new QFilter[]{qFilter});
    }

}
