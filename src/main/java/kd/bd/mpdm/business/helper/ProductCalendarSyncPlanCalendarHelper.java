/*
 * Copies production calendars (mpdm_calendar) into plan calendars (mrp_plancalendar) for
 * organisations whose issyncplancalendar app parameter is true. handleSyncPlanCalendar uses the
 * business-flow tracker to split the ids it is given. Calendars already pushed to a plan calendar
 * have their fields copied and the plan calendar re-saved; the rest are pushed through a
 * conversion rule and saved. Both steps run in batches of ten and share one org-to-flag map per
 * call. An updated plan calendar with isfault set becomes the only row flagged fisdefalt, under a
 * distributed lock. A distributed cache keyed by production calendar id is cleared when each sync
 * ends, and syncDefaultPlanCalendar polls that key on a Timer, running the default-calendar sync
 * once the key no longer holds "1".
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * <p> * @description 工厂日历同步计划日历，提供静态方法
 * </p>
 */
public class ProductCalendarSyncPlanCalendarHelper {

    private static final Log logger = LogFactory.getLog(ProductCalendarSyncPlanCalendarHelper.class);
    /**
     * Distributed cache holding per-production-calendar markers in the TYPE region; the timer task
     * reads them and handleSyncPlanCalendar removes them when it finishes.
     */
    private static final DistributeSessionlessCache cache;
    private static final String MPDM_CALENDAR = "mpdm_calendar";
    private static final String MRP_PLANCALENDAR = "mrp_plancalendar";
    // 缓存对象的标识
    private static final String TYPE = "syncplancalendar";

    static {
        // Created once at class load, so every caller in the process uses the same cache region.
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bd-mpdm-business-syncplancalendar");
    }

    /**
     * <p> * 生产日历同步计划日历核心处理逻辑
     * </p>
     *
     * @param ids ProCalendarIds
     * @return List errorInfo
     */
    public static List<String> handleSyncPlanCalendar(Set<Long> ids) {
        // Errors are collected as strings rather than thrown, so a failing batch does not stop the
        // later ones; an empty list means no push or save reported a failure.
        List<String> errorInfos = new ArrayList<>(10);
        // Copy taken before ids is changed below, so the finally block can clear the cache entry
        // of every id the caller passed, including ids that were pushed or updated.
        Set<Long> newIds = new HashSet<>(ids);
        try {
            // 批量处理大小
            int batch = 10;
            // 1、通过全链路获取下推过的关系，同步更新数据
            List<BFRow> list = BFTrackerServiceHelper.loadTargetRowIds(MPDM_CALENDAR, ids.toArray(new Long[0]), OperateOption.create());
            Map<Long, Long> updateTarget2SourceIds = new HashMap<>(list.size());
            // Builds a map from each existing plan calendar id to its source production calendar
            // id; tracker rows whose target table belongs to any other entity are skipped.
            for (BFRow bfRow : list) {
                BFRowId sourceRow = bfRow.getSId();
                BFRowId targetRow = bfRow.getId();
                TableDefine targetTable = ConvertMetaServiceHelper.loadTableDefine(targetRow.getTableId());
                if (!MRP_PLANCALENDAR.equalsIgnoreCase(targetTable.getEntityNumber())) {
                    continue;
                }
                // Removes the source from the caller's own set, so after this loop ids holds only
                // calendars with no plan-calendar target, and step 2 pushes only those; a source
                // with several plan-calendar targets keeps one map entry per target.
                ids.remove(sourceRow.getBillId());
                updateTarget2SourceIds.put(targetRow.getBillId(), sourceRow.getBillId());
            }
            list.clear();
            // 2、进行插入计划日历的下推和生成计划日历主数据
            // key:orgId,value:是否需要同步日历
            Map<Long, Boolean> org2sync = new HashMap<>(2);
            Iterator<Long> itIds = ids.iterator();
            Set<Long> subIds = new HashSet<>(10);
            // Slices ids into groups of at most batch, e.g. 23 ids give groups of 10, 10 and 3;
            // subIds is reused, and pushAndSavePlanCalendar may remove members from it, which is
            // harmless because it is cleared before the next group.
            while (itIds.hasNext()) {
                subIds.clear();
                while (itIds.hasNext() && subIds.size() != batch) {
                    subIds.add(itIds.next());
                }
                pushAndSavePlanCalendar(subIds, errorInfos, org2sync);
            }
            // 3、更新下推过的计划日历
            Iterator<Map.Entry<Long, Long>> itUpdateIds = updateTarget2SourceIds.entrySet().iterator();
            Map<Long, Long> subUpdateIds = new HashMap<>(batch);
            Set<Long> subProCalendarIds = new HashSet<>(batch);
            // Same slicing over the target-to-source map; subProCalendarIds keeps only distinct
            // sources, so a slice of 10 targets may carry fewer source ids.
            while (itUpdateIds.hasNext()) {
                subUpdateIds.clear();
                subProCalendarIds.clear();
                while (itUpdateIds.hasNext() && subUpdateIds.size() != batch) {
                    Map.Entry<Long, Long> next = itUpdateIds.next();
                    subUpdateIds.put(next.getKey(), next.getValue());
                    subProCalendarIds.add(next.getValue());
                }
                updatePlanCalendar(subUpdateIds, subProCalendarIds, errorInfos, org2sync);
            }
        } finally {
            // Runs even when a service call throws, so a waiting SetDefaultCalendarTimer finds its
            // key gone and can go on.
            for (Long id : newIds) {
                removeCache(id.toString());
            }
        }
        return errorInfos;
    }

    /**
     * <p> * 1、由于可能系统参数被修改了，需要把idIterator中不符合系统参数的移除 2、移除不存在的生产日历
     * </p>
     *
     * @param ids         ProCalendarIds
     * @param id2Calendar 生产日历 map
     */
    private static void removeProCalendarByOrgSysParam(Set<Long> ids, Map<Object, DynamicObject> id2Calendar, Map<Long, Boolean> org2sync) {
        // Drops an id when its calendar is missing from id2Calendar (deleted since selection) or
        // when its create org does not have issyncplancalendar set; the set passed in is changed
        // in place.
        ids.removeIf(aLong -> {
            DynamicObject calendar = id2Calendar.get(aLong);
            if (calendar != null) {
                DynamicObject createorg = calendar.getDynamicObject("createorg");
                return !isSyncPlanCalendar(createorg.getLong("id"), org2sync);
            }
            return true;
        });
    }

    /**
     * <p> * 1、下推生产日历到计划日历 2、根据日历规则保存计划日历
     * </p>
     *
     * @param ids        生产日历ids
     * @param errorInfos 同步时的错误信息
     */
    private static void pushAndSavePlanCalendar(Set<Long> ids, List<String> errorInfos, Map<Long, Boolean> org2sync) {
        if (ids.isEmpty()) {
            return;
        }
        // Loads only the fields used here; id2Calendar is used again below to turn failed bill ids
        // into calendar names.
        Map<Object, DynamicObject> id2Calendar = BusinessDataServiceHelper.loadFromCache(MPDM_CALENDAR, "id,number,name,isfault,createorg", new QFilter[]{new QFilter("id", "in", ids)});
        removeProCalendarByOrgSysParam(ids, id2Calendar, org2sync);
        // Every id was filtered out by org parameter or missing data, so no push is attempted.
        if (ids.isEmpty()) {
            return;
        }
        // 获取可用的默认转换规则
        ConvertRuleElement defaultConvRule = getDefaultRules();
        // With no enabled rule nothing is pushed, and the whole batch is reported as a single
        // error listing its ids.
        if (defaultConvRule != null) {
            // One selected row per production calendar primary key; the push uses the rule chosen
            // by getDefaultRules.
            List<ListSelectedRow> selectedRows = new ArrayList<>(ids.size());
            for (Long pk : ids) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(pk);
                selectedRows.add(row);
            }
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(MPDM_CALENDAR);
            args.setTargetEntityNumber(MRP_PLANCALENDAR);
            args.setRuleId(defaultConvRule.getId());
            args.setSelectedRows(selectedRows);
            // 插入下推数据进行保存
            ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
            // On failure the overall message is followed by one line for each bill that was not
            // fully successful, naming its calendar, or "null" when the id is not in id2Calendar.
            if (!result.isSuccess()) {
                StringBuilder error = new StringBuilder(result.getMessage());
                for (SourceBillReport billReport : result.getBillReports()) {
                    if (billReport.isFullSuccess()) {
                        continue;
                    }
                    Object billId = billReport.getBillId();
                    // Converted to Long before the map lookup.
                    billId = DataType.convertValue(DataType.LongType, billId);
                    DynamicObject calendar = id2Calendar.get(billId);
                    error.append("\r\n").append(String.format("proCalendar-name【%s】%s。", calendar == null ? "null" : calendar.getString("name"), billReport.getFailMessage()));
                }
                logger.warn(String.format("ProductCalendarSyncPlanCalendar-pushError:%s", error.toString()));
                errorInfos.add(String.format("pushError:%s",error.toString()));
            }
        } else {
            String msg = String.format("convertRule-isempty,proCalendarIds:%s", ids.toString());
            logger.warn(String.format("ProductCalendarSyncPlanCalendar-%s", msg));
            errorInfos.add(msg);
        }
    }

    /**
     * Re-copies header fields and dateentry rows from each production calendar into its
     * already-linked plan calendar, then saves the batch. updateTarget2SourceIds maps plan
     * calendar id to source id. proCalendarIds holds the distinct sources and is filtered in place
     * by org parameter and existence. Errors go to errorInfos, and a synced plan calendar with
     * isfault set is made the system default afterwards.
     */
    private static void updatePlanCalendar(Map<Long, Long> updateTarget2SourceIds, Set<Long> proCalendarIds, List<String> errorInfos, Map<Long, Boolean> org2sync) {
        if (updateTarget2SourceIds.isEmpty()) {
            return;
        }
        // Loads by id array; ids that no longer exist are absent from the result and are removed
        // by the next call.
        Map<Object, DynamicObject> id2proCalendar = BusinessDataServiceHelper.loadFromCache(proCalendarIds.toArray(), MPDM_CALENDAR);
        // 上面查询数据时，防止出现主数据被删除的场景
        removeProCalendarByOrgSysParam(proCalendarIds, id2proCalendar, org2sync);
        if (proCalendarIds.isEmpty()) {
            return;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(MRP_PLANCALENDAR);
        DynamicObject[] updateDatas = BusinessDataServiceHelper.load(updateTarget2SourceIds.keySet().toArray(), mainEntityType);
        Map<Object, DynamicObject> id2PlanCalendar = new HashMap<>(updateDatas.length);
        // Holds the id of the last processed plan calendar with isfault set; 0 means none, and the
        // default is then left unchanged.
        Long defaultCalendar = 0L;
        for (DynamicObject planCalendar : updateDatas) {
            id2PlanCalendar.put(planCalendar.getPkValue(), planCalendar);
            // 优先使用已查询的生产日历数据，未关联时按全链路关系补上
            DynamicObject mpdmcalendar = planCalendar.getDynamicObject("mpdmcalendar");
            // A linked production calendar is replaced by the freshly loaded copy when one exists;
            // otherwise the linked object is kept, and the check below drops it if its id is not
            // in proCalendarIds.
            if (mpdmcalendar != null) {
                mpdmcalendar = id2proCalendar.getOrDefault(mpdmcalendar.getPkValue(), mpdmcalendar);
            } else {
                // No link yet: the source is found through the tracker map, where 0 (absent)
                // matches no calendar, and the result is written as the plan calendar's link.
                mpdmcalendar = id2proCalendar.get(updateTarget2SourceIds.getOrDefault(planCalendar.getLong("id"), 0L));
                planCalendar.set("mpdmcalendar", mpdmcalendar);
            }
            // Skips plan calendars whose source was filtered out or not loaded; these stay in
            // updateDatas and are still passed to the save.
            if (mpdmcalendar == null || !proCalendarIds.contains(mpdmcalendar.getLong("id"))) {
                continue;
            }
            if (planCalendar.getBoolean("isfault")) {
                defaultCalendar = planCalendar.getLong("id");
            }
            // Each synced plan calendar is set to status C and enable 1. It then takes from its
            // source the number, the name, the full and half rest-day flags for all seven
            // weekdays, and the expiry year/month range.
            planCalendar.set("status", "C");
            planCalendar.set("enable", "1");
            planCalendar.set("number", mpdmcalendar.get("number"));
            planCalendar.set("name", mpdmcalendar.get("name"));
            planCalendar.set("issunrest", mpdmcalendar.get("issunrest"));
            planCalendar.set("ismonrest", mpdmcalendar.get("ismonrest"));
            planCalendar.set("istuerest", mpdmcalendar.get("istuerest"));
            planCalendar.set("iswedrest", mpdmcalendar.get("iswedrest"));
            planCalendar.set("isthurest", mpdmcalendar.get("isthurest"));
            planCalendar.set("isfrirest", mpdmcalendar.get("isfrirest"));
            planCalendar.set("issatrest", mpdmcalendar.get("issatrest"));
            planCalendar.set("ishalfsunrest", mpdmcalendar.get("ishalfsunrest"));
            planCalendar.set("ishalfmonrest", mpdmcalendar.get("ishalfmonrest"));
            planCalendar.set("ishalftuerest", mpdmcalendar.get("ishalftuerest"));
            planCalendar.set("ishalfwedrest", mpdmcalendar.get("ishalfwedrest"));
            planCalendar.set("ishalfthurest", mpdmcalendar.get("ishalfthurest"));
            planCalendar.set("ishalffrirest", mpdmcalendar.get("ishalffrirest"));
            planCalendar.set("ishalfsatrest", mpdmcalendar.get("ishalfsatrest"));
            planCalendar.set("expiringyearfrom", mpdmcalendar.get("expiringyearfrom"));
            planCalendar.set("expiringmonthfrom", mpdmcalendar.get("expiringmonthfrom"));
            planCalendar.set("expiringyearto", mpdmcalendar.get("expiringyearto"));
            planCalendar.set("expiringmonthto", mpdmcalendar.get("expiringmonthto"));
            DynamicObjectCollection dateentry = planCalendar.getDynamicObjectCollection("dateentry");
            // 清空子单据体后重新添加实现同步
            dateentry.clear();
            // Rebuilds the entry rows from the source, copying only workdate and datetype; because
            // of the clear above, rows removed at the source also disappear here.
            for (DynamicObject entry : mpdmcalendar.getDynamicObjectCollection("dateentry")) {
                DynamicObject newDateEntry = dateentry.addNew();
                newDateEntry.set("workdate", entry.get("workdate"));
                newDateEntry.set("datetype", entry.get("datetype"));
            }
        }
        // All loaded plan calendars are saved in one operation.
        OperationResult result = OperationServiceHelper.executeOperate("save", MRP_PLANCALENDAR, updateDatas, OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder error = new StringBuilder(result.getMessage());
            List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
            // Infos that carry no pk, or whose pk is among the success ids, are left out of the
            // per-calendar lines.
            Set<Object> successIds = new HashSet<>(result.getSuccessPkIds());
            if (allErrors != null) {
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    if (pkValue == null || successIds.contains(pkValue)) {
                        continue;
                    }
                    // Converted to Long before looking up the plan calendar's name.
                    pkValue = DataType.convertValue(DataType.LongType, pkValue);
                    DynamicObject calendar = id2PlanCalendar.get(pkValue);
                    error.append("\r\n").append(String.format("planCalendar-name【%s】%s。", calendar == null ? "null" : calendar.getString("name"), info.getMessage()));
                }
            }
            logger.warn(String.format("ProductCalendarSyncPlanCalendar-updatePlanCalendarError:%s", error.toString()));
            errorInfos.add(String.format("updatePlanCalendarError:%s",error.toString()));
        }
        // Runs after the save whether or not the save succeeded.
        if (defaultCalendar > 0L) {
            // 需要将默认的同步到系统来
            setDefaultPlanCalendar(defaultCalendar);
        }
    }

    /**
     * <p> * 获取默认规则，可用的第一条规则
     * </p>
     *
     * @return ConvertRuleElement 转换规则对象
     */
    private static ConvertRuleElement getDefaultRules() {
        // Returns the first enabled rule flagged as default, otherwise the first enabled rule in
        // load order, or null when none is enabled; e.g. [A disabled+default, B enabled, C
        // enabled+default] returns C, and [A disabled, B enabled] returns B.
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(MPDM_CALENDAR, MRP_PLANCALENDAR);
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                enableRules.add(rule);
                if (rule.isDefRule()) {
                    return rule;
                }
            }
        }
        return enableRules.isEmpty() ? null : enableRules.get(0);
    }

    /**
     * <p>
     * * 判断组织系统参数是否需要同步日历
     * </p>
     *
     * @param org 组织Id
     * @return boolean
     */
    private static boolean isSyncPlanCalendar(Long org, Map<Long, Boolean> org2sync) {
        // Reads the app parameter once per org and stores the answer in org2sync, so later
        // calendars of the same org in the same call skip the lookup; a missing issyncplancalendar
        // key gives false.
        return org2sync.computeIfAbsent(org, k -> {
            AppParam appParam = new AppParam("064+L=UVGI9P", org);
            Map<String, Object> fmmParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            return fmmParam.containsKey("issyncplancalendar") && (Boolean) fmmParam.get("issyncplancalendar");
        });
    }

    /**
     * <p>
     * * 将计划日历设置为默认
     * </p>
     *
     * @param planCalendarId 计划日历Id
     */
    private static void setDefaultPlanCalendar(Long planCalendarId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(MRP_PLANCALENDAR);
        // Route and table name come from the plan calendar entity's metadata.
        DBRoute dbRoute = new DBRoute(mainEntityType.getDBRouteKey());
        String table = mainEntityType.getAlias();
        // First clears every default flag, then flags the given row and sets it to status C and
        // enabled; run in this order, the two updates leave a single default row.
        String updateSql = String.format("update %s set fisdefalt = '0' where fisdefalt = '1'", table);
        String updateDefaultSql = String.format("update %s set fisdefalt = '1', fstatus = 'C' , fenable = '1' where fid = ?", table);
        // 分布式锁加独立事务更新默认计划日历
        try (DLock lock = DLock.create("bd/mpdm/procalendarsync")) {
            // The distributed lock stops two callers from interleaving the two updates, which
            // could leave two defaults or none.
            lock.lock();
            // requiresNew runs both updates in their own transaction; on an exception it is marked
            // for rollback and the exception is rethrown, so neither update is kept.
            try (TXHandle tx = TX.requiresNew("ProCalendarSyncPlanCalendar.setDefault")) {
                try {
                    DB.execute(dbRoute, updateSql);
                    DB.execute(dbRoute, updateDefaultSql, new Object[]{planCalendarId});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * <p>
     * 公开一个方法，提供给外部调用判断是否需要进行同步默认计划日历
     * </p>
     *
     * @param proCalendarId 生产日历id
     */
    public static void syncDefaultPlanCalendar(Long orgId, Long proCalendarId) {
        // A fresh map, so the org flag is looked up here on its own.
        HashMap<Long, Boolean> orgToSyncPlanCalendar = new HashMap<>();
        if (!isSyncPlanCalendar(orgId, orgToSyncPlanCalendar)) {
            return;
        }
        // The task first fires after 10 ms and then every 2000 ms until it cancels itself; the
        // caller's RequestContext is captured now because the timer thread does not have it.
        Timer timer = new Timer();
        SetDefaultCalendarTimer defaultCalendarTimer = new SetDefaultCalendarTimer(RequestContext.get(), timer, proCalendarId);
        timer.scheduleAtFixedRate(defaultCalendarTimer, 10L, 2000L);
    }

    /**
     * Waits while the cache entry for proCalendarId holds "1", then hands
     * syncDefaultPlanCalendarImpl to a thread pool once and stops the timer.
     */
    private static class SetDefaultCalendarTimer extends TimerTask {

        private RequestContext rc;
        private Timer timer;
        private Long proCalendarId;

        public SetDefaultCalendarTimer(RequestContext rc, Timer timer, Long proCalendarId) {
            this.rc = rc;
            this.timer = timer;
            this.proCalendarId = proCalendarId;
        }

        @Override
        public void run() {
            // Installs the captured context on the timer thread before the cache read and the
            // thread-pool submission.
            RequestContext.set(rc);
            // 校验是否已经更新完毕
            String value = getValue(proCalendarId.toString());
            // Any value other than "1", including the absent entry left by removeCache, triggers
            // the sync; the finally stops both the task and the timer even if submission throws.
            if (!"1".equals(value)) {
                try {
                    ThreadPools.executeOnceIncludeRequestContext("syncDefaultPlanCalendar", () -> syncDefaultPlanCalendarImpl(proCalendarId));
                } finally {
                    cancel();
                    timer.cancel();
                }
            }
        }

    }

    /**
     * <p>
     * * 同步默认计划日历实现类
     * </p>
     *
     * @param proCalendarId 生产日历id
     */
    private static void syncDefaultPlanCalendarImpl(Long proCalendarId) {
        // Finds the plan calendars pushed from this production calendar; when there are several,
        // the last one listed becomes the default, and nothing changes when there is none.
        List<BFRow> list = BFTrackerServiceHelper.loadTargetRowIds(MPDM_CALENDAR, new Long[]{proCalendarId}, OperateOption.create());
        Long defaultPlanCalendar = 0L;
        for (BFRow bfRow : list) {
            BFRowId targetRow = bfRow.getId();
            TableDefine targetTable = ConvertMetaServiceHelper.loadTableDefine(targetRow.getTableId());
            if (!MRP_PLANCALENDAR.equalsIgnoreCase(targetTable.getEntityNumber())) {
                continue;
            }
            defaultPlanCalendar = targetRow.getBillId();
        }
        if (defaultPlanCalendar > 0L) {
            setDefaultPlanCalendar(defaultPlanCalendar);
        }
    }

    public static String getValue(String key) {
        return (String) cache.get(TYPE, key);
    }

    /**
     * Entries are stored with a 3600-second (one-hour) timeout.
     */
    public static void putValue(String key, String value) {
        int timeoutSeconds = 3600;
        cache.put(TYPE, key, value, timeoutSeconds);
    }

    /**
     * Called for every original id in handleSyncPlanCalendar's finally block.
     */
    public static void removeCache(String key) {
        cache.remove(TYPE, key);
    }

}
