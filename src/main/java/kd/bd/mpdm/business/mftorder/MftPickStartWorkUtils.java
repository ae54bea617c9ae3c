/*
 * Starts manufacturing orders once material has been picked for them, in two ways.
 * updateMftStartworktime and updateMftStartworktimeNew load the given orders and take each
 * selected entry whose transaction type has pickbeginwork set. For each, they look up the earliest
 * audited, non-reversed pick document and stamp its day as the entry's start time, moving
 * taskstatus A to B before saving every loaded order. updateMftStartworktimeNewImpl instead runs
 * platform operations on entries with planstatus C and taskstatus A. It runs order-level
 * "beginwork" when the transaction type has no isprocedure flag, and operation-level
 * "donothing_start" otherwise. Orders that find no operation record fall back to
 * dealNotExitTechnics. A failed operation throws KDBizException.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 备料即开工相关必要参数和方法
 *
 */
public class MftPickStartWorkUtils {

    private static final Log logger = LogFactory.getLog(MftPickStartWorkUtils.class);
    /**
     * Form queried by getTransactiontype and getTransactiontypeAndIsprocedure for the
     * pickbeginwork and isprocedure flags of each transaction type.
     */
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_MANUBILL = "manubill";
    public static final String KEY_MANUENTRYID = "manuentryid";
    public static final String KEY_MANUBILLID = "manubillid";
    public static final String POM_MFTORDER = "pom_mftorder";

    /**
     * Passes null for the booked-entry set, so setStartWorkTimeInner updates times and statuses
     * but records no entry ids.
     */
    public static void updateMftStartworktime(Set<Long> mftentryIdList, Set<Long> mftIdList, String entity, String pickentity) {
        updateMftStartworktimeInner(mftentryIdList, mftIdList, entity, pickentity, null);
    }

    /**
     * Same as updateMftStartworktime, but the caller's set collects the ids of entries whose
     * taskstatus was moved from A to B, so the caller can act on them after the save.
     */
    public static void updateMftStartworktimeNew(Set<Long> mftentryIdList, Set<Long> mftIdList, String entity, String pickentity,
                                                 Set<Long> setBookDateOrderEntryIds) {
        updateMftStartworktimeInner(mftentryIdList, mftIdList, entity, pickentity, setBookDateOrderEntryIds);
    }

    /**
     * Does nothing when mftIdList is null or empty. Otherwise mftentryIdList must be non-null,
     * because each loaded entry is tested with contains. Entries are sorted into order-level or
     * operation-level start, and order-level start runs first; its failure throws before any
     * operation is started.
     */
    public static void updateMftStartworktimeNewImpl(Set<Long> mftentryIdList, Set<Long> mftIdList, String entity, String pickentity,
                                                     Set<Long> setBookDateOrderEntryIds, Map<Long, java.util.Date> entryDateMap) {
        logger.info("领料即开工---------start----");
        if(CollectionUtils.isNotEmpty(mftIdList)){
            //执行开工逻辑
            QFilter qf = new QFilter("id", "in", mftIdList);
            DynamicObject[] manuObjList = BusinessDataServiceHelper.load(entity, mftOrderSelected(), new QFilter[] { qf });
            Map<Long, Boolean> transIsprocedureMap = new HashMap<Long, Boolean>(16);
            // Returns transaction type id to pickbeginwork and, as a side effect, fills
            // transIsprocedureMap with id to isprocedure from the same query rows.
            Map<Long, Boolean> transactiontypeMap = getTransactiontypeAndIsprocedure(manuObjList, transIsprocedureMap);
            //工单开工的单据
            Set<Long> orderStartWork = new HashSet<>(16);
            //工序开工的单据
            Set<Long> technicsStartWork = new HashSet<>(16);
            //设置对应singalbill、有工序的单据
            Set<Long> technicsOrderStartWork = new HashSet<>(16);
            // Collects "billno,entryid@@@" for each entry sent to order-level start; for order MO1
            // with entries 101 and 102 it becomes "MO1,101@@@MO1,102@@@" and is passed as the
            // operateOption variable.
            StringBuilder ordersb = new StringBuilder();
            for (DynamicObject mftOrder : manuObjList) {
                Long mid = (Long) mftOrder.getPkValue();
                DynamicObjectCollection orderentry = mftOrder.getDynamicObjectCollection("treeentryentity");
                String billno = mftOrder.getString("billno");
                for (DynamicObject mEntry : orderentry) {
                    Long entryid = mEntry.getLong("id");
                    DynamicObject transactiontype = mftOrder.getDynamicObject("transactiontype");
                    // An order with no transaction type is looked up as id 0; only ids of present
                    // types were queried, so the lookup misses unless a queried type has that id,
                    // and Boolean.TRUE.equals then skips the entry.
                    Long transactiontypeId = transactiontype == null ? 0 : transactiontype.getLong("id");
                    String planstatus = mEntry.getString("planstatus");
                    String taskstatus = mEntry.getString("taskstatus");
                    if (Boolean.TRUE.equals(transactiontypeMap.get(transactiontypeId)) && mftentryIdList.contains(entryid)) {
                        if ("C".equals(planstatus) && "A".equals(taskstatus)) {
                            // Transaction types without the isprocedure flag start the whole
                            // order; continue keeps such entries out of the operation-level sets.
                            if (!transIsprocedureMap.get(transactiontypeId)) {
                                orderStartWork.add(mid);
                                //这个字符串用于工单组装opterationvar 数据用
                                ordersb.append(billno).append(',').append(entryid).append("@@@");
                                continue;
                            }
                            // Entry ids drive the operation query below, while order ids are kept
                            // so orders whose entries have no operation record can still be
                            // started at order level.
                            technicsStartWork.add(entryid);
                            technicsOrderStartWork.add(mid);
                        }
                    }
                }
        }
            logger.info("领料即开工---------orderStartWork----" + orderStartWork);
            if (!orderStartWork.isEmpty()) {
                String ordersbStr = ordersb.toString();
                logger.info("领料即开工-----工单开工----ordersbStr----" + ordersbStr);
                OperateOption startWorkOption = getOperateOption();
                startWorkOption.setVariableValue("operateOption",  ordersbStr);
                // The whole order ids are passed, while the "billno,entryid" string in the option
                // carries which entries to start.
                OperationResult saveResult = OperationServiceHelper.executeOperate("beginwork", entity, orderStartWork.toArray(), startWorkOption);
                logger.info("saveResult.isSuccess()---工单开工--" + saveResult.isSuccess() + "----" + saveResult.getMessage());
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(saveResult.getMessage());
                }
            }
            logger.info("领料即开工---------technicsStartWork----" + technicsStartWork);
            if(!technicsStartWork.isEmpty()){
                //工序开工
                String technicsEntity = getTechnicsEntity(entity);
                Set<Long> unorderStartWork = new HashSet<Long>(technicsStartWork.size());
                QFilter qfilter = new  QFilter("mftentryseq", "in",  technicsStartWork);
                //按工单分录id(mftentryseq)查询工序
                //其他:oprentryentity.id为选中工序id，可有多个，
                //manufactureorderid:工序对应的工单id，用于剔除已有工序的工单
                String selectProperties = "id,mftentryseq,billno,oprentryentity.id,manufactureorderid";
                Set<Long> technicsIdSet = new HashSet<>(16);
                List<Object> technicsEntryIdList = new ArrayList<>(16);
                try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("mftentryseq_query", technicsEntity,
                        selectProperties, qfilter.toArray(), null)) {
                    for (Row row : queryDataSet) {
                        String manufactureorderid = row.getString("manufactureorderid");
                        // Orders with at least one operation record found here are later removed
                        // from the fallback set; manufactureorderid is read as a string and
                        // parsed, so a non-numeric value would throw NumberFormatException.
                        unorderStartWork.add(Long.valueOf(manufactureorderid));
                        Long pkid = row.getLong("id");
                        Long entityId = row.getLong("oprentryentity.id");
                        technicsIdSet.add(pkid);
                        // One row comes back per operation entry, so the same record id can
                        // repeat; the set removes repeated ids, while the list keeps every
                        // operation entry id in row order.
                        technicsEntryIdList.add(entityId);
                    }
                }
                logger.info("领料即开工-----工序开工----technicsIdSet----" + technicsIdSet);
                logger.info("领料即开工-----工序开工----technicsEntryIdList----" + technicsEntryIdList);
                if (!technicsIdSet.isEmpty()) {
                    OperateOption startWorkOption = getOperateOption();
                    // The operation entry ids go as a JSON array such as [11,12], and the order
                    // form is passed so the operation can tell which order type it belongs to.
                    startWorkOption.setVariableValue("operateOption", JSON.toJSONString(technicsEntryIdList));
                    startWorkOption.setVariableValue("orderBillType",entity);
                    OperationResult result = OperationServiceHelper.executeOperate("donothing_start", technicsEntity, technicsIdSet.toArray(), startWorkOption);
                    logger.info("saveResult.isSuccess()---工序开工--" + result.isSuccess() + "----" + result.getMessage());
                    if (!result.isSuccess()) {
                        throw new KDBizException(result.getMessage());
                    }
                }
                if(!unorderStartWork.isEmpty()){
                    // What remains are orders that needed operation start but have no operation
                    // record; e.g. {1,2} minus {1} leaves {2} for order-level start.
                    technicsOrderStartWork.removeAll(unorderStartWork);
                }
                if(technicsOrderStartWork != null && !technicsOrderStartWork.isEmpty()){
                    dealNotExitTechnics(technicsOrderStartWork, transIsprocedureMap, transactiontypeMap,
                            entity, manuObjList, mftentryIdList);
                }
            }
        }
    }

    /**
     * Shared body of the two public update methods. It only changes loaded objects in memory
     * through setStartWorkTimeNew and then saves all of them in one call, whether or not any entry
     * changed.
     */
    private static void updateMftStartworktimeInner(Set<Long> mftentryIdList, Set<Long> mftIdList, String entity, String pickentity,
                                               Set<Long> setBookDateOrderEntryIds) {
        logger.debug("updateMftStartworktime---------start----");
        if(CollectionUtils.isNotEmpty(mftIdList)){
            QFilter qf = new QFilter("id", "in", mftIdList);
            DynamicObject[] manuObjList = BusinessDataServiceHelper.load(entity, mftOrderSelected(), new QFilter[] { qf });
            // Only pickbeginwork matters here; isprocedure is not consulted, so entries are timed
            // regardless of operation routing.
            Map<Long, Boolean> transactiontypeMap = getTransactiontype(manuObjList);
            for (DynamicObject mftOrder : manuObjList) {
                Object mid = mftOrder.getPkValue();
                DynamicObjectCollection orderentry = mftOrder.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject mEntry : orderentry) {
                    Long entryid = mEntry.getLong("id");
                    DynamicObject transactiontype = mftOrder.getDynamicObject("transactiontype");
                    Long transactiontypeId = transactiontype == null ? 0 : transactiontype.getLong("id");
                    if (Boolean.TRUE.equals(transactiontypeMap.get(transactiontypeId)) && mftentryIdList.contains(entryid)) {
                        // The full entry collection is passed so child rows whose pid points at
                        // this entry receive the same start time.
                        setStartWorkTimeNew(mEntry, mid,pickentity,orderentry, setBookDateOrderEntryIds);
                    }
                }
            }
            if (manuObjList.length > 0) {
                logger.debug("updateMftStartworktime---------save----");
                SaveServiceHelper.save(manuObjList);
            }
        }
    }

    public static void setStartWorkTime(DynamicObject mEntry, Object mid,String pickentity,DynamicObjectCollection orderentry) {
        setStartWorkTimeInner(mEntry, mid, pickentity, orderentry, null);
    }

    public static void setStartWorkTimeNew(DynamicObject mEntry, Object mid, String pickentity,
                                                DynamicObjectCollection orderentry, Set<Long> setBookDateOrderEntryIds) {
        setStartWorkTimeInner(mEntry, mid, pickentity, orderentry, setBookDateOrderEntryIds);
    }

    /**
     * Looks up the earliest matching pick document and, if one exists, writes its day into this
     * entry and its direct children. When no document matches, nothing is changed.
     */
    private static void setStartWorkTimeInner(DynamicObject mEntry, Object mid, String pickentity,
                                                DynamicObjectCollection orderentry, Set<Long> setBookDateOrderEntryIds) {
        Object entryid = mEntry.getPkValue();
        // 取领料单业务日期
        QFilter qf2 = new QFilter("billentry.manuentryid", "=", NumberUtils.toLong(entryid.toString()));
        qf2.and(new QFilter("billentry.manubillid", "=", (NumberUtils.toLong(mid.toString()))));
        qf2.and(new QFilter("billstatus", "=", "C"));
        qf2.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        // Sorting by biztime with a limit of 1 returns the earliest qualifying pick document.
        DynamicObjectCollection query = QueryServiceHelper.query(pickentity, "id,biztime,billentry.manuentryid,billentry.manubillid", new QFilter[] { qf2 },
                "biztime", 1);
        //如果领料有进行过领料出库单，则使用领料单biztime作为开工时间
        if (!query.isEmpty()) {
            //sql:order by biztime limit 1，这里记录的是最早的一条出入库记录。
            Date biztime = query.get(0).getDate("biztime");
            logger.debug("updateMftStartworktime----------" + biztime);
            // Truncates to midnight of the same day, e.g. a biztime of 14:35:20 gives 00:00:00.000
            // on that date, in the JVM default time zone.
            Date dayStartTime = getDayStartTime(biztime);
            mEntry.set("startworktime", dayStartTime);
            //将生产订单使用暂存计划生成时,领料出库后将gen-->booked
            if ("A".equals(mEntry.getString("taskstatus"))) {
                mEntry.set("taskstatus", "B");
                if (setBookDateOrderEntryIds != null) {
                    setBookDateOrderEntryIds.add(mEntry.getLong("id"));
                }
            }
            for (DynamicObject mcoll : orderentry) {
                Long pid = mcoll.getLong("pid");
                // pid is a Long and entryid an Object, so both are compared as strings; only rows
                // whose pid equals this entry's id are updated, not deeper descendants.
                if (pid.toString().equals(entryid.toString())) {
                    mcoll.set("startworktime", dayStartTime);
                    //将生产订单使用暂存计划生成时,领料出库后将gen-->booked
                    if ("A".equals(mcoll.getString("taskstatus"))) {
                        mcoll.set("taskstatus", "B");
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct transaction type ids of the orders, skipping orders without one, and
     * maps each id to its pickbeginwork value; the local named transmitbeginwork holds
     * pickbeginwork. A null column value is stored as null, which callers treat as false through
     * Boolean.TRUE.equals.
     */
    public static Map<Long, Boolean> getTransactiontype(DynamicObject[] manuObjList){
        Map<Long, Boolean> transactiontypeMap = new HashMap<Long, Boolean>(16);
        Set<Long> transactionIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : manuObjList) {
            DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
            if(transactiontype!= null){
                transactionIds.add(transactiontype.getLong("id"));
            }
        }
        QFilter qfilter0 = new QFilter("id", "in", transactionIds);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("querytransaction", KEY_TRANSACTPRODUCT,
                "id,transmitbeginwork,pickbeginwork", new QFilter[] { qfilter0 }, "")) {
            for (Row row : queryDataSet) {
                Boolean transmitbeginwork = row.getBoolean("pickbeginwork");
                Long id = row.getLong("id");
                transactiontypeMap.put(id, transmitbeginwork);
            }
        }
        return transactiontypeMap;
    }

    /**
     * Returns null for null input; otherwise keeps the date and zeroes hours, minutes, seconds and
     * milliseconds.
     */
    public static java.util.Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Field list for loading orders; it must include every field read or written here, such as
     * billno, transactiontype, planstatus, taskstatus, pid and startworktime, or those reads and
     * sets would fail on the loaded objects.
     */
    public static String mftOrderSelected() {
        StringBuilder sql = new StringBuilder();
        sql.append("isinitbill,billno, id,transactiontype,org,");
        sql.append("treeentryentity.quainwaqty , treeentryentity.unquainwaqty,treeentryentity.waitcheckqty,treeentryentity.scrinwaqty, ");
        sql.append("treeentryentity.planstatus, ");
        sql.append("treeentryentity.inwarmin , treeentryentity.inwarmin,treeentryentity.taskstatus,treeentryentity.stockqty,treeentryentity.baseqty ,");
        sql.append("treeentryentity.seq , treeentryentity.endworktime ,treeentryentity.iscontrolqty,treeentryentity.pid,");
        sql.append("treeentryentity.transmittime , treeentryentity.startworktime,treeentryentity.endworktime ");
        return sql.toString();
    }

    /**
     * Same query and pickbeginwork map as getTransactiontype, plus isprocedure for each row
     * written into the caller's transIsprocedureMap; the caller must pass a non-null, mutable map.
     */
    public static Map<Long, Boolean> getTransactiontypeAndIsprocedure(DynamicObject[] manuObjList, Map<Long, Boolean> transIsprocedureMap){
        Map<Long, Boolean> transactiontypeMap = new HashMap<Long, Boolean>(16);
        Set<Long> transactionIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : manuObjList) {
            DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
            if(transactiontype!= null){
                transactionIds.add(transactiontype.getLong("id"));
            }
        }
        QFilter qfilter0 = new QFilter("id", "in", transactionIds);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("querytransaction", KEY_TRANSACTPRODUCT,
                "id,transmitbeginwork,pickbeginwork,isprocedure", new QFilter[] { qfilter0 }, "")) {
            for (Row row : queryDataSet) {
                Boolean transmitbeginwork = row.getBoolean("pickbeginwork");
                Boolean isprocedure = row.getBoolean("isprocedure");
                Long id = row.getLong("id");
                transactiontypeMap.put(id, transmitbeginwork);
                transIsprocedureMap.put(id, isprocedure);
            }
        }
        return transactiontypeMap;
    }

    /**
     * Builds a fresh option on each call, so the operateOption and orderBillType variables set by
     * one operation do not carry into the next; it suppresses warnings, interaction and validation
     * and sets WF to false.
     */
    public static OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }

    /**
     * Any order form other than om_mftorder or prop_mftorder, including pom_mftorder, uses
     * sfc_manftech.
     */
    public static String getTechnicsEntity(String orderNum){
        String technicsNum = "sfc_manftech";
        switch (orderNum){
            case "om_mftorder":
                technicsNum = "om_mfttechnics";
                break;
            case "prop_mftorder":
                technicsNum = "prop_manftech";
                break;
            default:
                break;
        }
        return technicsNum;
    }

    /**
     * Re-scans the already loaded orders, limited to the ids in mftIdList. It picks entries that
     * pass the same pickbeginwork, entry-id and status checks with isprocedure set, and runs
     * order-level beginwork for them. A failure throws KDBizException.
     */
    public static void dealNotExitTechnics(Set<Long> mftIdList,Map<Long, Boolean> transIsprocedureMap,
                                           Map<Long, Boolean> transactiontypeMap, String entity,
                                           DynamicObject[] manuObjList, Set<Long> mftentryIdList) {
        StringBuilder unorderSb = new StringBuilder();
        Set<Long> needorderStartWork = new HashSet<>(mftIdList.size());
        for (DynamicObject mftOrder : manuObjList) {
            Long mid = (Long) mftOrder.getPkValue();
            if (mftIdList.contains(mid)) {
                DynamicObjectCollection orderentry = mftOrder.getDynamicObjectCollection("treeentryentity");
                String billno = mftOrder.getString("billno");
                for (DynamicObject mEntry : orderentry) {
                    Long entryid = mEntry.getLong("id");
                    DynamicObject transactiontype = mftOrder.getDynamicObject("transactiontype");
                    Long transactiontypeId = transactiontype == null ? 0 : transactiontype.getLong("id");
                    String planstatus = mEntry.getString("planstatus");
                    String taskstatus = mEntry.getString("taskstatus");
                    if (Boolean.TRUE.equals(transactiontypeMap.get(transactiontypeId)) && mftentryIdList.contains(entryid)) {
                        // Mirrors the operation-start branch of updateMftStartworktimeNewImpl, so
                        // exactly the entries that lacked operation records are started here at
                        // order level.
                        if ("C".equals(planstatus) && "A".equals(taskstatus) && transIsprocedureMap.get(transactiontypeId)) {
                            needorderStartWork.add(mid);
                            //这个字符串用于工单组装opterationvar 数据用
                            unorderSb.append(billno).append(',').append(entryid).append("@@@");
                        }
                    }
                }
            }
        }
        logger.info("领料即开工---------needorderStartWork----" + needorderStartWork);
        if (!needorderStartWork.isEmpty()) {
            String unorderSbStr = unorderSb.toString();
            logger.info("领料即开工-----工单开工----unorderSbStr----" + unorderSbStr);
            OperateOption startWorkOption = MftPickStartWorkUtils.getOperateOption();
            startWorkOption.setVariableValue("operateOption", unorderSbStr);
            OperationResult beginworkResult  = OperationServiceHelper.executeOperate("beginwork", entity,
                    needorderStartWork.toArray(), startWorkOption);
            logger.info("beginworkResult.isSuccess()---工单开工--" + beginworkResult.isSuccess() + "----" + beginworkResult.getMessage());
            if (!beginworkResult.isSuccess()) {
                throw new KDBizException(beginworkResult.getMessage());
            }
        }
    }

}
