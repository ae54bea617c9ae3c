/*
 * Shared helpers for manufacturing bill integration. They look up order, report, issue and stock
 * bills by number or id, read values from caller-supplied row maps keyed by the *_PARAMNUMBER
 * constants, and prepare and read bill conversion (push) calls. Lookups by bill number return id
 * sets, and the entry queries then take one id and return maps keyed by material master id or by a
 * composite key. getMftProOrderEntryData and getStockData group rows under strings built by
 * getMftProOrderObjKeys and getObjKeys, so anything matched against them must build keys from the
 * same fields in the same order. genPushArgs falls back to getCommonBotpID when no rule id is
 * given, and getErrByRes and getErrDetail flatten push and operation results into one message
 * string. The class keeps no mutable state: its only fields are static constants and a logger.
 */
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.IMftCommonBusiness;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 制造工单公共实现类
 */
public class MftCommonBusinessImpl implements IMftCommonBusiness {

    /**
     * Written to only when getActualBeginTime or getActualEndTime cannot parse a date string.
     */
    private static final Log logger = LogFactory.getLog(MftCommonBusinessImpl.class);

    /**
     * 实体标识
     */
    public static final String MFTORDER_ENTITY_NUMBER = "pom_mftorder";//生产订单
    public static final String MFTORDER_ENTRYENTITY_NUMBER = "treeentryentity";
    public static final String MFTSTOCK_ENTITY_NUMBER = "pom_mftstock";//生产备料
    public static final String MFTSTOCK_ENTRY_NUMBER = "stockentry";
    public static final String MANUINBILL_ENTITY_NUMBER = "im_mdc_mftmanuinbill";//生产入库单
    public static final String MANUINBILL_ENTRY_NUMBER = "billentry";
    public static final String MFTPROORDER_ENTITY_NUMBER = "im_mdc_mftproorder";//生产领料单
    public static final String MFTPROORDER_ENTRY_NUMBER = "billentry";
    public static final String ORDERREPORT_ENTITY_NUMBER = "pom_mftorderreport";//生产订单报工
    public static final String ORDERREPORT_SUMENTRY_NUMBER = "sumentry";
    public static final String ORDERREPORT_REPORTENTRY_NUMBER = "childreportentity";
    public static final String SFCREPORT_ENTITY_NUMBER = "sfc_processreportbill";//工序汇报
    public static final String SFCREPORT_SUMENTRY_NUMBER = "sumentry";
    public static final String SFCREPORT_REPORTENTRY_NUMBER = "childreportentity";
    public static final String MANUFTECH_ENTITY_NUMBER = "sfc_manftech";//工艺路线
    public static final String MANUFTECH_OPERENTRY_NUMBER = "oprentryentity";
    public static final String MATERIAL_ENTITY_NUMBER = "bd_material";//物料
    public static final String MFTRETURNORDER_ENTITY_NUMBER = "im_mdc_mftreturnorder";//生产退料单
    public static final String MFTRETURNORDER_ENTRY_NUMBER = "billentry";


    /**
     * 参数标识
     */
    public static final String MATERIALNUMBER_PARAMNUMBER = "materialnumber";
    /**
     * Keys read from caller-supplied row maps by the getters further down. Depending on the
     * getter, a missing key yields an empty string, zero, null or 0L.
     */
    public static final String INQTY_PARAMNUMBER = "inqty";
    public static final String OUTQTY_PARAMNUMBER = "outqty";
    public static final String WAREHOUSENUMBER_PARAMNUMBER = "warehousenumber";
    public static final String LOCATIONNUMBER_PARAMNUMBER = "locationnumber";
    public static final String OPRNO_PARAMNUMBER = "oprno";
    public static final String PROCESSSEQ_PARAMNUMBER = "processseq";
    public static final String CONFIGUREDCODE_PARAMNUMBER = "configuredcode";
    public static final String ORDERBILLNO_PARAMNUMBER = "orderbillno";
    public static final String COMPLETQTY_PARAMNUMBER = "completqty";
    public static final String QUALIFYQTY_PARAMNUMBER = "qualifyqty";
    public static final String CONCESIONQTY_PARAMNUMBER = "concesionqty";
    public static final String WORKWASTEQTY_PARAMNUMBER = "workwasteqty";
    public static final String SCRAPQTY_PARAMNUMBER = "scrapqty";
    public static final String REPAIRQTY_PARAMNUMBER = "repairqty";
    public static final String REWORKQTY_PARAMNUMBER = "reworkqty";
    public static final String RECEIVEQTY_PARAMNUMBER = "receiveqty";
    public static final String USERNO_PARAMNUMBER = "userno";
    public static final String QTYFIELD_PARAMNUMBER = "qtyfield";
    public static final String PROPORTION_PARAMNUMBER = "proportion";
    public static final String PROCESSACTIVITY_PARAMNUMBER = "repactivity";
    public static final String REPRESOURCES_PARAMNUMBER = "represources";
    public static final String ACTSTANDARDFORMULA_PARAMNUMBER = "actstandardformula";
    public static final String REPBASEQTY_PARAMNUMBER = "repbaseqty";
    public static final String REPACTUALQTY_PARAMNUMBER = "repactualqty";
    public static final String REPACTUALBEGINTIME_PARAMNUMBER = "repactualbegintime";
    public static final String REPACTUALFINISHTIME_PARAMNUMBER = "repactualfinishtime";

    /**
     * 数值常量，默认为0
     */
    public static final BigDecimal ZERO = new BigDecimal(0);

    /**
     * 生成返回值MAP
     *
     * @return 返回值
     */
    @Override
    public Map<String, Object> genReturnMap(String errorString, Boolean success, String errorcode) {
        // The map always carries exactly these three keys, even when a value is null; a capacity
        // of 4 holds them without a resize.
        Map<String, Object> resultMap = new HashMap<> (4);
        resultMap.put("success", success);
        resultMap.put("message", errorString);
        resultMap.put("errorcode", errorcode);
        return resultMap;
    }

    /**
     * 获取工单ID
     *
     * @param orderBillno 工单编码
     * @return 工单ID
     */
    public Set<Long> getOrderID(String orderBillno) {
        Set<Long> idSet = new HashSet<>(16);
        String selectFields = "id";
        // Exact match on billno. A number shared by several orders yields several ids, and an
        // unknown number yields an empty set, never null.
        QFilter qFilter = new QFilter("billno", "=", orderBillno);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getOrderID",
                MFTORDER_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                idSet.add(row.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * 获取生产订单报工ID
     *
     * @param reportBillno 报工编码
     * @return 生产订单报工ID
     */
    public Set<Long> getOrderReportID(String reportBillno) {
        Set<Long> idSet = new HashSet<>(16);
        String selectFields = "id";
        // Same pattern as getOrderID, run against the order report entity.
        QFilter qFilter = new QFilter("billno", "=", reportBillno);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getOrderReportID",
                ORDERREPORT_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                idSet.add(row.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * 获取工序汇报ID
     *
     * @param reportBillno 报工编码
     * @return 工序汇报ID
     */
    public Set<Long> getProcessReportID(String reportBillno) {
        Set<Long> idSet = new HashSet<>(16);
        String selectFields = "id";
        // Same pattern as getOrderID, run against the process report entity.
        QFilter qFilter = new QFilter("billno", "=", reportBillno);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getProcessReportID",
                SFCREPORT_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                idSet.add(row.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * 根据工单ID获取工单数据
     *
     * @param orderID 工单ID
     * @return 工单数据
     */
    public Map<Long, Map<String, Object>> getOrderEntryData(Long orderID) {
        Map<Long, Map<String, Object>> orderEntryMap = new HashMap<>(16);
        // Each alias becomes the column name read from the Row below. materialmftid comes from the
        // entry's material reference, and materialid comes from the entry's master id field.
        String selectFields = "treeentryentity.id entryid," +
                "treeentryentity.material.id materialmftid," +
                "treeentryentity.materielmasterid materialid," +
                "treeentryentity.qty qty";
        // Because the select list reaches into the entry, one order id expands into one row per
        // tree entry.
        QFilter qFilter = new QFilter("id", "=", orderID);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getOrderEntryData",
                MFTORDER_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                Long entryid = row.getLong("entryid");
                Long materialmftid = row.getLong("materialmftid");
                Long materialid = row.getLong("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("entryid", entryid);
                dataMap.put("materialmftid", materialmftid);
                dataMap.put("materialid", materialid);
                dataMap.put("qty", qty);
                // Rows are keyed by material master id. When two entries share a master id, the
                // later row replaces the earlier one, so only one of them survives.
                orderEntryMap.put(materialid, dataMap);
            }
        }
        return orderEntryMap;
    }

    /**
     * 根据工单报工ID获取工单报工数据
     *
     * @param reportID 工单报工ID
     * @return 工单报工数据
     */
    public Map<Long, Map<String, Object>> getOrderReportEntryData(Long reportID) {
        Map<Long, Map<String, Object>> orderEntryMap = new HashMap<>(16);
        String selectFields = "sumentry.id entryid," +
                "sumentry.material.id materialmftid," +
                "sumentry.material.masterid materialid," +
                "sumentry.completqty qty";
        QFilter qFilter = new QFilter("id", "=", reportID);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getOrderReportEntryData",
                ORDERREPORT_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                Long entryid = row.getLong("entryid");
                Long materialmftid = row.getLong("materialmftid");
                Long materialid = row.getLong("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("entryid", entryid);
                dataMap.put("materialmftid", materialmftid);
                dataMap.put("materialid", materialid);
                dataMap.put("qty", qty);
                // Same rule as in getOrderEntryData: entries sharing a material master id collapse
                // to the last row read.
                orderEntryMap.put(materialid, dataMap);
            }
        }
        return orderEntryMap;
    }

    /**
     * 根据工序汇报ID获取工序汇报数据
     *
     * @param reportID 工序汇报ID
     * @return 工序汇报数据
     */
    public Map<Long, Map<String, Object>> getSfcReportEntryData(Long reportID) {
        Map<Long, Map<String, Object>> orderEntryMap = new HashMap<>(16);
        String selectFields = "sumentry.id entryid," +
                "sumentry.material.id materialmftid," +
                "sumentry.material.masterid materialid," +
                "sumentry.completqty qty";
        QFilter qFilter = new QFilter("id", "=", reportID);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getSfcReportEntryData",
                SFCREPORT_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                Long entryid = row.getLong("entryid");
                Long materialmftid = row.getLong("materialmftid");
                Long materialid = row.getLong("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("entryid", entryid);
                dataMap.put("materialmftid", materialmftid);
                dataMap.put("materialid", materialid);
                dataMap.put("qty", qty);
                // Entries sharing a material master id collapse to the last row read here too.
                orderEntryMap.put(materialid, dataMap);
            }
        }
        return orderEntryMap;
    }

    /**
     * 获取生产领料单ID
     *
     * @param billno 生产领料单编码
     * @return 生产领料单ID
     */
    public Set<Long> getMftProOrderID(String billno) {
        Set<Long> idSet = new HashSet<>(16);
        String selectFields = "id";
        QFilter qFilter = new QFilter("billno", "=", billno);
        // Only bills whose billstatus equals "C" are counted; if none match, the set is empty.
        qFilter.and(new QFilter("billstatus", "=", "C"));
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getMftProOrderID",
                MFTPROORDER_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                idSet.add(row.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * 根据生产领料单ID获取生产领料数据
     *
     * @param id 生产领料单ID
     * @return 生产领料数据
     */
    public Map<String, List<Map<String, Object>>> getMftProOrderEntryData(Long id) {
        Map<String, List<Map<String, Object>>> entryDataMap = new HashMap<>(16);
        // manubill is read as orderbillno and becomes part of the grouping key, so entries from
        // different orders stay apart even when their material and process fields are equal.
        String selectFields = "id" +
                ",billentry.id entryid" +
                ",billentry.materialmasterid materialid" +
                ",billentry.qty qty " +
                ",billentry.oprno oprno" +
                ",billentry.processseq processseq" +
                ",billentry.configuredcode configuredcodeid" +
                ",billentry.manubill orderbillno ";
        QFilter qFilter = new QFilter("id", "=", id);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getMftProOrderEntryData",
                MFTPROORDER_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                Long entryid = row.getLong("entryid");
                Long materialid = row.getLong("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                String oprno = row.getString("oprno");
                String processseq = row.getString("processseq");
                // Whether an empty config field comes back as null or 0, the key builder writes
                // "0" for it, so both cases group together.
                Long configuredcodeid = row.getLong("configuredcodeid");
                String orderbillno = row.getString("orderbillno");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("entryid", entryid);
                dataMap.put("materialid", materialid);
                dataMap.put("qty", qty);
                // The header id is copied into every row map, so each row in a grouped list still
                // tells which bill it came from.
                dataMap.put("id", id);
                // Example: material 1001, order "MO-1", operation "0010", sequence "1" and no
                // config code give the key "1001_MO-1_0010_1_0".
                String keyString = getMftProOrderObjKeys(materialid, oprno, processseq, configuredcodeid, orderbillno);
                List<Map<String, Object>> dataList = entryDataMap.get(keyString);
                // Unlike the per-material maps above, rows with the same key gather in one list
                // and do not replace each other.
                if (dataList == null) {
                    dataList = new ArrayList<> (16);
                }
                dataList.add(dataMap);
                // For an existing key this re-puts the same list object, so nothing changes
                // besides the added row.
                entryDataMap.put(keyString, dataList);
            }
        }
        return entryDataMap;
    }

    /**
     * 根据订单号获取备料数据
     *
     * @param orderno 订单号
     * @return 备料数据
     */
    public Map<String, List<Map<String, Object>>> getStockData(String orderno) {
        Map<String, List<Map<String, Object>>> stockDataMap = new HashMap<>(16);
        String selectFields = "id,stockentry.id entryid," +
                "stockentry.materialid.id materialmftid," +
                "stockentry.materielmasterid materialid," +
                "stockentry.demandqty qty ," +
                "stockentry.oprno oprno," +
                "stockentry.processseq processseq," +
                "stockentry.entryconfiguredcode configuredcodeid ";
        // Stock bills are found by order number rather than by id, and only those with billstatus
        // "C" are read. Rows from several such bills can land under the same key.
        QFilter qFilter = new QFilter("orderno", "=", orderno);
        qFilter.and(new QFilter("billstatus", "=", "C"));
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessInterfaceImpl-getOrderEntryData",
                MFTSTOCK_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Long entryid = row.getLong("entryid");
                Long materialmftid = row.getLong("materialmftid");
                Long materialid = row.getLong("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                String oprno = row.getString("oprno");
                String processseq = row.getString("processseq");
                Long configuredcodeid = row.getLong("configuredcodeid");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("entryid", entryid);
                dataMap.put("materialmftid", materialmftid);
                dataMap.put("materialid", materialid);
                dataMap.put("qty", qty);
                dataMap.put("id", id);
                // Uses the four-part key without an order number. A key from here therefore has a
                // different shape from one built by getMftProOrderObjKeys, and the two cannot be
                // compared directly.
                String keyString = getObjKeys(materialid, oprno, processseq, configuredcodeid);
                List<Map<String, Object>> dataList = stockDataMap.get(keyString);
                if (dataList == null) {
                    dataList = new ArrayList<> (16);
                }
                dataList.add(dataMap);
                stockDataMap.put(keyString, dataList);
            }
        }
        return stockDataMap;
    }

    /**
     * 处理构造参数键
     *
     * @param materialid 物料ID
     * @param oprno 工序号
     * @param processseq 工序序列
     * @param configuredcodeid 配置号
     * @param orderbillno 订单号
     * @return key值
     */
    public String getMftProOrderObjKeys(Object materialid, Object oprno, Object processseq, Object configuredcodeid, Object orderbillno) {
        // Parts are joined by '_' in this order: material, order bill number, operation number,
        // process sequence, config id. A null part other than the config id becomes an empty
        // string, which leaves two underscores next to each other.
        StringBuilder bf = new StringBuilder();
        bf.append(materialid == null ? "" : materialid.toString());
        bf.append('_');
        bf.append(orderbillno == null ? "" : orderbillno.toString());
        bf.append('_');
        bf.append(oprno == null ? "" : oprno.toString());
        bf.append('_');
        bf.append(processseq == null ? "" : processseq.toString());
        bf.append('_');
        // A null config id, an empty string and the value 0 all end the key in "0", so an absent
        // config code and a zero config id match each other.
        bf.append(configuredcodeid == null || "".equals(configuredcodeid) ? "0" : configuredcodeid.toString());
        return bf.toString();
    }

    /**
     * 处理构造参数键
     *
     * @param materialid     物料ID
     * @param oprno          工序号
     * @param processseq     工序序列
     * @param configuredcodeid  配置号
     * @return key值
     */
    public String getObjKeys(Object materialid, Object oprno, Object processseq, Object configuredcodeid) {
        // Example: material 1001, operation "0010", sequence "1" and config id 5 give
        // "1001_0010_1_5"; with a null config id the key is "1001_0010_1_0".
        StringBuilder bf = new StringBuilder();
        bf.append(materialid == null ? "" : materialid.toString());
        bf.append('_');
        bf.append(oprno == null ? "" : oprno.toString());
        bf.append('_');
        bf.append(processseq == null ? "" : processseq.toString());
        bf.append('_');
        // Uses the same "0" default as getMftProOrderObjKeys, which equals the 0L that
        // getConfiguredCodeID returns when no code is found.
        bf.append(configuredcodeid == null || "".equals(configuredcodeid) ? "0" : configuredcodeid.toString());
        return bf.toString();
    }

    /**
     * 获取物料ID
     *
     * @param materialNumberSet 物料编码集
     * @return 物料ID
     */
    public Map<String, Long> getMaterialID(Set<String> materialNumberSet) {
        // The result map is sized to the input. A number with no matching material is simply
        // absent from the result, so callers must check for missing keys.
        Map<String, Long> returnMap = new HashMap<>(materialNumberSet.size());
        String selectFields = "id,number";
        QFilter qFilter = new QFilter("number", "in", materialNumberSet);
        // The loop ignores the keys of the loaded map and re-keys each material by its number
        // field.
        Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache(MATERIAL_ENTITY_NUMBER, selectFields, new QFilter[]{qFilter});
        for (Map.Entry<Object, DynamicObject> entrys : dsMap.entrySet()) {
            returnMap.put(entrys.getValue().getString("number"), entrys.getValue().getLong("id"));
        }
        return returnMap;
    }

    /**
     * 构造PushArgs
     *
     * @param sourceEntity 源单标识
     * @param targetEntity 目标单标识
     * @param botpID 下推KEY
     * @return PushArgs
     */
    public PushArgs genPushArgs(String sourceEntity, String targetEntity, String botpID) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setHasRight(false);
        // An empty or "0" rule id means "use the default for this source/target pair". Any other
        // value is passed through without checks.
        if(StringUtils.isEmpty(botpID) || "0".equals(botpID)){
            //获取下推KEY
            String commonBotpID = getCommonBotpID(sourceEntity, targetEntity);
            // getCommonBotpID returns "0" for pairs it does not know; in that case the rule id is
            // left unset.
            if (!StringUtils.isEmpty(commonBotpID) && !"0".equals(commonBotpID)) {
                pushArgs.setRuleId(commonBotpID);
            }
        }else{
            pushArgs.setRuleId(botpID);
        }
        // Asks for a conversion report on the result. getErrByRes reads the per-bill reports from
        // such a result.
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * 解析下推结果对象获取错误信息
     *
     * @param pushResult 下推结果
     * @return 错误信息
     */
    public String getErrByRes(ConvertOperationResult pushResult) {
        // Starts with the overall message, then appends the fail message of every source bill that
        // was not fully successful. No separator is placed between the parts.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        List<SourceBillReport> billReports = pushResult.getBillReports();
        for (SourceBillReport billReport : billReports) {
            //下推结果非全部成功
            if (!billReport.isFullSuccess()) {
                errMessage.append(billReport.getFailMessage());
            }
        }
        return errMessage.toString();
    }

    /**
     * 解析操作结果对象获取错误信息
     *
     * @param optResult 操作结果
     * @return 错误信息
     */
    public String getErrDetail(OperationResult optResult) {
        // Joins the overall message and every error or validation message, in the order the result
        // returns them, with no separator.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * 获取物料编码
     *
     * @param dataMap 行数据
     * @return 物料编码
     */
    public String getMaterialNumber(Map<String, Object> dataMap) {
        // A missing key gives "", never null, so callers can compare or concatenate the result
        // without a null check.
        return dataMap.get(MATERIALNUMBER_PARAMNUMBER) == null ? "" : dataMap.get(MATERIALNUMBER_PARAMNUMBER).toString();
    }

    /**
     * 获取工序号
     *
     * @param dataMap 行数据
     * @return 工序号
     */
    public String getOprNo(Map<String, Object> dataMap) {
        return dataMap.get(OPRNO_PARAMNUMBER) == null ? "" : dataMap.get(OPRNO_PARAMNUMBER).toString();
    }

    /**
     * 获取序列号
     *
     * @param dataMap 行数据
     * @return 序列号
     */
    public String getProcessSeq(Map<String, Object> dataMap) {
        return dataMap.get(PROCESSSEQ_PARAMNUMBER) == null ? "" : dataMap.get(PROCESSSEQ_PARAMNUMBER).toString();
    }

    /**
     * 获取生产订单报工单号
     *
     * @param dataMap 行数据
     * @return 生产订单报工单号
     */
    public String getOrderBillNo(Map<String, Object> dataMap) {
        return dataMap.get(ORDERBILLNO_PARAMNUMBER) == null ? "" : dataMap.get(ORDERBILLNO_PARAMNUMBER).toString();
    }

    /**
     * 获取上工数
     *
     * @param dataMap 行数据
     * @return 上工数
     */
    public BigDecimal getInQty(Map<String, Object> dataMap) {
        // The value is parsed from its string form, so Integer, Double and String inputs all work.
        // For example, Double 0.1 becomes exactly 0.1, while a text such as "abc" throws
        // NumberFormatException.
        if (dataMap.get(INQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(INQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取下工数
     *
     * @param dataMap 行数据
     * @return 下工数
     */
    public BigDecimal getOutQty(Map<String, Object> dataMap) {
        if (dataMap.get(OUTQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(OUTQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取完工数
     *
     * @param dataMap 行数据
     * @return 完工数
     */
    public BigDecimal getCompletQty(Map<String, Object> dataMap) {
        // Same rule as getInQty: a missing key returns the shared ZERO, which callers cannot tell
        // apart from an explicit 0.
        if (dataMap.get(COMPLETQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(COMPLETQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取合格数
     *
     * @param dataMap 行数据
     * @return 合格数
     */
    public BigDecimal getQualifyQty(Map<String, Object> dataMap) {
        if (dataMap.get(QUALIFYQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(QUALIFYQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取工废数
     *
     * @param dataMap 行数据
     * @return 工废数
     */
    public BigDecimal getWorkWasteqty(Map<String, Object> dataMap) {
        if (dataMap.get(WORKWASTEQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(WORKWASTEQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取报废数
     *
     * @param dataMap 行数据
     * @return 报废数
     */
    public BigDecimal getScrapQty(Map<String, Object> dataMap) {
        if (dataMap.get(SCRAPQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(SCRAPQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取让步数
     *
     * @param dataMap 行数据
     * @return 让步数
     */
    public BigDecimal getConcesionQty(Map<String, Object> dataMap) {
        if (dataMap.get(CONCESIONQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(CONCESIONQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取本次接收数
     *
     * @param dataMap 行数据
     * @return 本次接收数
     */
    public BigDecimal getReceiveQty(Map<String, Object> dataMap) {
        if (dataMap.get(RECEIVEQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(RECEIVEQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取本次维修数
     *
     * @param dataMap 行数据
     * @return 本次维修数
     */
    public BigDecimal getRepairQty(Map<String, Object> dataMap) {
        if (dataMap.get(REPAIRQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(REPAIRQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取本次返工数
     *
     * @param dataMap 行数据
     * @return 本次返工数
     */
    public BigDecimal getReworkQty(Map<String, Object> dataMap) {
        if (dataMap.get(REWORKQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(REWORKQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取仓库对象
     *
     * @param dataMap 行数据
     * @return 仓库对象
     */
    public DynamicObject getWarehouse(Map<String, Object> dataMap) {
        // A missing or blank number returns null without a query. Otherwise the result is the
        // cached warehouse with that number, or null if there is none.
        Object warehouseNumberObj = dataMap.get(WAREHOUSENUMBER_PARAMNUMBER);
        if (warehouseNumberObj != null && !"".equals(warehouseNumberObj.toString())) {
            QFilter qFilter = new QFilter("number", "=", warehouseNumberObj.toString());
            // This call passes no field list, while the other lookups below ask only for id and
            // number.
            return BusinessDataServiceHelper.loadSingleFromCache("bd_warehouse", new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取库位对象
     *
     * @param dataMap 行数据
     * @return 库位对象
     */
    public DynamicObject getLocation(Map<String, Object> dataMap) {
        Object locationNumberObj = dataMap.get(LOCATIONNUMBER_PARAMNUMBER);
        if (locationNumberObj != null && !"".equals(locationNumberObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", locationNumberObj.toString());
            // Same blank-to-null rule as getWarehouse, here applied to storage locations.
            return BusinessDataServiceHelper.loadSingleFromCache("bd_location", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取员工对象
     *
     * @param dataMap 行数据
     * @return 员工对象
     */
    public DynamicObject getManuPerson(Map<String, Object> dataMap) {
        Object userNumberObj = dataMap.get(USERNO_PARAMNUMBER);
        if (userNumberObj != null && !"".equals(userNumberObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", userNumberObj.toString());
            // The number is taken from the userno key but looked up in mpdm_manuperson, so the
            // caller must put the person's number under that key.
            return BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取报工工序作业
     *
     * @param dataMap 行数据
     * @return 获取报工工序作业
     */
    public DynamicObject getRepactivity(Map<String, Object> dataMap) {
        Object processActivityObj = dataMap.get(PROCESSACTIVITY_PARAMNUMBER);
        if (processActivityObj != null && !"".equals(processActivityObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", processActivityObj.toString());
            // The repactivity key holds a process activity number; a blank value returns null
            // without a query.
            return BusinessDataServiceHelper.loadSingleFromCache("mpdm_processactivity", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取报工资源
     *
     * @param dataMap 行数据
     * @return 资源对象
     */
    public DynamicObject getRepresources(Map<String, Object> dataMap) {
        Object repreSourcesObj = dataMap.get(REPRESOURCES_PARAMNUMBER);
        if (repreSourcesObj != null && !"".equals(repreSourcesObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", repreSourcesObj.toString());
            // Same lookup by number, here applied to resources.
            return BusinessDataServiceHelper.loadSingleFromCache("mpdm_resources", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取实际标准公式
     *
     * @param dataMap 行数据
     * @return 标准公式对象
     */
    public DynamicObject getActstandardformula(Map<String, Object> dataMap) {
        Object actStandardFormulaObj = dataMap.get(ACTSTANDARDFORMULA_PARAMNUMBER);
        if (actStandardFormulaObj != null && !"".equals(actStandardFormulaObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", actStandardFormulaObj.toString());
            // Same lookup by number, here applied to process formulas.
            return BusinessDataServiceHelper.loadSingleFromCache("mpdm_processformula", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取配置号对象
     *
     * @param dataMap 行数据
     * @return 配置号对象
     */
    public DynamicObject getConfiguredCode(Map<String, Object> dataMap) {
        Object configuredCodeObj = dataMap.get(CONFIGUREDCODE_PARAMNUMBER);
        if (configuredCodeObj != null && !"".equals(configuredCodeObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", configuredCodeObj.toString());
            // Returns the whole cached config code object; getConfiguredCodeID below returns only
            // its id.
            return BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", selectFields, new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 获取配置号ID
     *
     * @param dataMap 行数据
     * @return 配置号ID
     */
    public Long getConfiguredCodeID(Map<String, Object> dataMap) {
        // Returns 0L both when the key is missing and when no config code matches, which is the
        // same value the key builders write as "0".
        Object configuredCodeObj = dataMap.get(CONFIGUREDCODE_PARAMNUMBER);
        if (configuredCodeObj != null && !"".equals(configuredCodeObj.toString())) {
            String selectFields = "id,number";
            QFilter qFilter = new QFilter("number", "=", configuredCodeObj.toString());
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode", selectFields, new QFilter[]{qFilter});
            if (dy == null) {
                return 0L;
            }
            return dy.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取报酬数量字段
     *
     * @param dataMap 行数据
     * @return 报酬数量字段
     */
    public BigDecimal getPersonQtyField(Map<String, Object> dataMap) {
        if (dataMap.get(QTYFIELD_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(QTYFIELD_PARAMNUMBER).toString());
    }

    /**
     * 获取参与比例
     *
     * @param dataMap 行数据
     * @return 参与比例
     */
    public BigDecimal getPersonProption(Map<String, Object> dataMap) {
        if (dataMap.get(PROPORTION_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(PROPORTION_PARAMNUMBER).toString());
    }

    /**
     * 获取标准工时
     *
     * @param dataMap 行数据
     * @return 标准工时
     */
    public BigDecimal getRepbaseqty(Map<String, Object> dataMap) {
        if (dataMap.get(REPBASEQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(REPBASEQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取实际工时
     *
     * @param dataMap 行数据
     * @return 实际工时
     */
    public BigDecimal getRepactualqty(Map<String, Object> dataMap) {
        if (dataMap.get(REPACTUALQTY_PARAMNUMBER) == null) {
            return ZERO;
        }
        return new BigDecimal(dataMap.get(REPACTUALQTY_PARAMNUMBER).toString());
    }

    /**
     * 获取实际开工时间
     *
     * @param dataMap 行数据
     * @return 实际开工时间
     */
    public Date getActualBeginTime(Map<String, Object> dataMap) {
        // A missing value gives null; a present value must follow the pattern yyyy-MM-dd HH:mm:ss.
        if (dataMap.get(REPACTUALBEGINTIME_PARAMNUMBER) == null) {
            return null;
        }
        // A new formatter is made on each call, because SimpleDateFormat keeps parse state and
        // cannot be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(dataMap.get(REPACTUALBEGINTIME_PARAMNUMBER).toString());
        } catch (ParseException e) {
            // A parse failure is logged at info level and returns null, the same as a missing
            // value, so callers see no error.
            logger.info("ParseException", e);
            return null;
        }
    }

    /**
     * 获取实际完工时间
     *
     * @param dataMap 行数据
     * @return 实际完工时间
     */
    public Date getActualEndTime(Map<String, Object> dataMap) {
        if (dataMap.get(REPACTUALFINISHTIME_PARAMNUMBER) == null) {
            return null;
        }
        // Same parsing and failure rule as getActualBeginTime, applied to the finish time key.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(dataMap.get(REPACTUALFINISHTIME_PARAMNUMBER).toString());
        } catch (ParseException e) {
            logger.info("ParseException", e);
            return null;
        }
    }

    /**
     * 获取目标单据编码List组成的STR
     *
     * @param targetBillObjs 单据对象List
     * @return 目标单据编码List组成的STR
     */
    public String getTargetBillNoString(List<DynamicObject> targetBillObjs) {
        // Joins bill numbers with '、'. For example, bills "A" and "B" give "A、B", and an empty
        // list gives "".
        StringBuilder billStr = new StringBuilder();
        for (DynamicObject bill : targetBillObjs) {
            String billno = bill.getString("billno");
            if(StringUtils.isEmpty(billno)){
                // Only production inbound bills whose in-memory billno is empty are reloaded by
                // primary key, so the number can be read from the saved bill.
                if(MANUINBILL_ENTITY_NUMBER.equalsIgnoreCase(bill.getDataEntityType().getName())){
                    DynamicObject newDy = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName(), "id,billno");
                    billno = newDy.getString("billno");
                }
                // If the number is still empty, the primary key is used instead, so every bill
                // still appears in the string.
                if(StringUtils.isEmpty(billno)){
                    billno = String.valueOf(bill.getPkValue());
                }
            }
            billStr.append(billno);
            billStr.append('、');
        }
        String billString = billStr.toString();
        // This check matters: on an empty string, the substring below would get an end index of -1
        // and throw.
        if (billString.isEmpty()) {
            return billString;
        }
        // Removes the trailing separator, which is one character long.
        return billString.substring(0, billString.length() - 1);
    }

    /**
     * 判断LIST是否为空
     *
     * @param lists LIST数组
     * @return 是/否
     */
    public boolean isEmptyList(List lists) {
        // Returns true for null as well as for an empty list.
        return (lists == null || lists.isEmpty());
    }

    /**
     * 判断字符串是否相等
     *
     * @param obj1 对象1
     * @param obj2 对象2
     * @return 是/否
     */
    public boolean isStrEquals(Object obj1, Object obj2) {
        // Two nulls are equal. A single null is compared as "", so null equals "", and 12 equals
        // "12" through toString.
        if (obj1 == null && obj2 == null) {
            return true;
        }
        String obj1Str = obj1 == null ? "" : obj1.toString();
        String obj2Str = obj2 == null ? "" : obj2.toString();
        return obj1Str.equals(obj2Str);
    }

    /**
     * 判断长整型值是否相等
     *
     * @param obj1 对象1
     * @param obj2 对象2
     * @return 是/否
     */
    public boolean isLongEquals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        Long obj1Long;
        // A Long is used as it is. Any other value goes through its string form, with null or ""
        // read as 0.
        if (obj1 instanceof Long) {
            obj1Long = (Long) obj1;
        } else {
            // Examples: Integer 12 and 12L are equal, and null and 0L are equal, while "1.5" or
            // "x" throws NumberFormatException.
            obj1Long = (obj1 == null || "".equals(obj1.toString())) ? 0L : Long.parseLong(obj1.toString());
        }

        Long obj2Long;
        if (obj2 instanceof Long) {
            obj2Long = (Long) obj2;
        } else {
            obj2Long = (obj2 == null || "".equals(obj2.toString())) ? 0L : Long.parseLong(obj2.toString());
        }
        return obj1Long.equals(obj2Long);
    }

    /**
     * 处理数量精度
     *
     * @param qty 数量
     * @param unit 单位
     * @return 处理后数量
     */
    public BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Rounds to the unit's precision using the unit's rounding rule. For example, 2.345 at
        // precision 2 gives 2.35 under rule "1" and 2.34 under rule "2".
        int precision = unit.getInt("precision");
        return qty.setScale(precision, getRoundType(unit));
    }

    /**
     * 依据基础单位获取该单位下的数量
     *
     * @param masterid 物料
     * @param baseunit 基本转换成的单位
     * @param unit 单位
     * @param baseqty 数量
     * @return 转换后的数量
     */
    public BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit, BigDecimal baseqty) {
        // A missing unit, or no conversion between the base unit and the unit for this material,
        // returns zero instead of raising an error.
        if (unit == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(), (Long) baseunit.getPkValue(), (Long) unit.getPkValue());
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = muConv.getBigDecimal("numerator");
        BigDecimal denominator = muConv.getBigDecimal("denominator");
        int precision = unit.getInt("precision");
        // Result = baseqty × numerator ÷ denominator, at the unit's precision. For example, 10
        // with 1/3 at precision 2 gives 3.33 with half-up rounding and 3.34 with round-up.
        return baseqty.multiply(numerator).divide(denominator, precision, getRoundType(unit));
    }

    /**
     * 单位精度设置类型
     *
     * @param unit 单位
     * @return 精度取值规则
     */
    private int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        // ROUND_UP is the starting value and applies to any value other than "1" or "2", so "3"
        // and unknown values behave alike.
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount) {
            case "1":
                // 四舍五入
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                // 向下取整
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                // 向上取整
                roundType = BigDecimal.ROUND_UP;
        }
        return roundType;
    }

    /**
     * 获取操作选项
     *
     * @return 操作选项
     */
    public OperateOption getOperateOption() {
        // A new option is built on each call, so a caller that changes it does not affect others.
        // All three variables are set to the string "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        return option;
    }

    /**
     * 获取转换规则值
     *
     * @param sourceEntity 源单标识
     * @param targetEntity 目标单标识
     * @return 转换规则ID
     */
    public String getCommonBotpID(String sourceEntity, String targetEntity) {
        // Starts at 0, so any source/target pair not listed below returns "0", which genPushArgs
        // treats as having no rule.
        Long botpID = 0L;
        // The source must match a case label exactly, with case counting, while target names are
        // compared ignoring case.
        switch (sourceEntity) {
            case MFTORDER_ENTITY_NUMBER:
                if (MANUINBILL_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    // The order entity has two possible targets, so the target alone decides which
                    // rule id is used.
                    botpID = 921672118725403648L;
                }

                if (ORDERREPORT_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 978237701344233472L;
                }
                break;
            case MFTSTOCK_ENTITY_NUMBER:
                if (MFTPROORDER_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 919547717489881088L;
                }
                break;
            case MANUFTECH_ENTITY_NUMBER:
                if (SFCREPORT_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 961510294473985024L;
                }
                break;
            case SFCREPORT_ENTITY_NUMBER:
                if (MANUINBILL_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 1194036655955331072L;
                }
                break;
            case ORDERREPORT_ENTITY_NUMBER:
                if (MANUINBILL_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 1114515031602500608L;
                }
                break;
            case MFTPROORDER_ENTITY_NUMBER:
                if (MFTRETURNORDER_ENTITY_NUMBER.equalsIgnoreCase(targetEntity)) {
                    botpID = 919562976292335616L;
                }
                break;
            default:
                break;
        }
        // Returned as a decimal string, because genPushArgs passes it on through setRuleId as a
        // String.
        return String.valueOf(botpID);
    }

}
