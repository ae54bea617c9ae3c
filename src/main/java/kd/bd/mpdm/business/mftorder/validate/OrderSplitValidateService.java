/*
 * Checks whether manufacturing order entries may be split (or turned into outsourced orders) and
 * builds the localized failure messages for each check. The query methods run first and collect
 * sets of blocked entry IDs from split logs, change bills and operation plans. The check methods
 * then look up one entry in those sets and return an empty string on pass or a formatted message
 * on failure. The separable-quantity calculations take the entry's base quantity and subtract the
 * largest quantity already consumed by reports, stock-in, purchase push-down or operation
 * activity. All methods are static and share only the logger.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

public class OrderSplitValidateService {

    /**
     * Written to only by omCalSeparableBaseQty and its two private helpers, which trace every
     * intermediate quantity at info level.
     */
    private static Log logger = LogFactory.getLog(OrderSplitValidateService.class);

    /**
     * 查询应用方单据在拆分日志出现的日志信息
     *
     * @param orderEntryIds   应用方单据分录ID，为空时返回空集合
     * @param orderStatusList 应用方单据状态，为空时不过滤
     * @return 存在拆分日志的应用方单据分录ID
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, List<String> orderStatusList) {
        // Uses the default split-log entity; the three-argument overload does the work.
        return querySplitBillInSplitLogs(orderEntryIds, orderStatusList, "pom_mftorder_splitlog");
    }

    /**
     * 查询应用方单据在拆分日志出现的日志信息
     *
     * @param orderEntryIds   应用方单据分录ID，为空时返回空集合
     * @param orderStatusList 应用方单据状态，为空时不过滤
     * @param splitLogEntity  拆分日志实体标识
     * @return 存在拆分日志的应用方单据分录ID
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, List<String> orderStatusList, String splitLogEntity) {
        // Returned as-is, still empty, when no entry IDs are given, so no query runs for a null or
        // empty list.
        Set<Long> result = new HashSet<Long>(10);
        if (null != orderEntryIds && !orderEntryIds.isEmpty()) {
            QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
            // An empty or null status list leaves the filter on entry ID alone, so log rows in any
            // order status count.
            if (null != orderStatusList && orderStatusList.size() > 0) {
                filter.and(new QFilter("orderstatus", "in", orderStatusList));
            }
            DataSet dataSet = null;
            // The finally block closes the DataSet even if iteration throws; the set removes
            // duplicate entry IDs when one entry has several log rows.
            try {
                dataSet = QueryServiceHelper.queryDataSet("OrderSplitValidateService.querySplitBillInSplitLogs",
                        splitLogEntity, "orderentryid", new QFilter[]{filter}, null);
                if (null != dataSet) {
                    Iterator<Row> rowIt = dataSet.iterator();
                    while (rowIt.hasNext()) {
                        Row row = rowIt.next();
                        Long orderentryidInSplitLog = row.getLong("orderentryid");
                        result.add(orderentryidInSplitLog);

                    }
                }
            } finally {
                if (null != dataSet) {
                    dataSet.close();
                }
            }
        }
        return result;
    }

    /**
     * 查询工序计划中不存在可拆分工序（工序均为F、G状态或已作废）的工单分录ID
     *
     * @param entityKey
     * @param orderEntryPkValueList
     * @return
     */
    public static Set<Long> queryPushedManftechMftentryPkvalus(String entityKey, Set<Long> orderEntryPkValueList) {
        // Two steps: load the operation plans for the entries, then keep only the entries whose
        // plans have no splittable operation.
        List<DynamicObject> manftechInfos = queryPushedManftechInfos(entityKey, orderEntryPkValueList);
        return manftechValFail(manftechInfos);
    }

    /**
     * 返回工序均为F、G状态或已作废的工单分录ID，无工序的不返回
     *
     * @param manftechInfos 工序计划单
     * @return
     */
    public static Set<Long> manftechValFail(List<DynamicObject> manftechInfos) {
        // Collects an entry ID when one of its operation plans has at least one operation and
        // every non-null operation has status F or G or is flagged invalid; an empty or null
        // operation collection keeps the entry out.
        Set<Long> mftentryPkvalus = new HashSet<>(10);
        List<String> manftechStatusList = new ArrayList<>(10);
        manftechStatusList.add("F");
        manftechStatusList.add("G");
        // Each plan is judged on its own, so if two plans point to the same entry and only one
        // passes, the entry is still added.
        for (DynamicObject manftechInfo : manftechInfos) {
            DynamicObject mftentryseq = manftechInfo.getDynamicObject("mftentryseq");
            if (null != mftentryseq) {
                long mftentryseqId = mftentryseq.getLong("id");
                boolean valPassFlag = true;
                DynamicObjectCollection oprentryentity = manftechInfo.getDynamicObjectCollection("oprentryentity");
                if (null != oprentryentity && !oprentryentity.isEmpty()) {
                    for (DynamicObject oprentry : oprentryentity) {
                        // A single operation that is neither F nor G and not invalid is enough to
                        // reject this plan, so the loop stops at the first one.
                        if (null != oprentry && !manftechStatusList.contains(oprentry.getString("oprstatus"))
                                && !oprentry.getBoolean("oprinvalid")) {
                            valPassFlag = false;
                            break;
                        }
                    }
                } else {
                    valPassFlag = false;
                }
                if (valPassFlag) {
                    mftentryPkvalus.add(mftentryseqId);
                }
            }
        }
        return mftentryPkvalus;
    }

    /**
     * 返回存在E、F、G状态工序的工单分录ID
     *
     * @param manftechInfos 工序计划单
     * @return
     */
    public static Set<Long> manftechOmValFail(List<DynamicObject> manftechInfos) {
        // Unlike manftechValFail, one matching operation is enough and the invalid flag is
        // ignored: an operation with status E, F or G adds the entry even if it is flagged
        // invalid.
        Set<Long> mftentryPkvalus = new HashSet<>(10);
        List<String> manftechStatusList = new ArrayList<>(10);
        manftechStatusList.add("E");
        manftechStatusList.add("F");
        manftechStatusList.add("G");
        for (DynamicObject manftechInfo : manftechInfos) {
            DynamicObject mftentryseq = manftechInfo.getDynamicObject("mftentryseq");
            if (null != mftentryseq) {
                long mftentryseqId = mftentryseq.getLong("id");
                // Starts false, so a plan with no operations never adds its entry.
                boolean valPassFlag = false;
                DynamicObjectCollection oprentryentity = manftechInfo.getDynamicObjectCollection("oprentryentity");
                if (null != oprentryentity && !oprentryentity.isEmpty()) {
                    for (DynamicObject oprentry : oprentryentity) {
                        if (null != oprentry && manftechStatusList.contains(oprentry.getString("oprstatus"))) {
                            valPassFlag = true;
                            break;
                        }
                    }
                } else {
                    valPassFlag = false;
                }
                if (valPassFlag) {
                    mftentryPkvalus.add(mftentryseqId);
                }
            }
        }
        return mftentryPkvalus;
    }

    /**
     * 返回非主产品分录中，产出工序存在于父分录工序计划且该工序均为F、G状态或已作废的分录ID
     *
     * @param mftorderBills 工单
     * @param manftechInfos 工序计划单
     * @return
     */
    public static Set<Long> manftechValPass(List<DynamicObject> mftorderBills, List<DynamicObject> manftechInfos) {
        // Null bill or plan lists give an empty set; each bill's treeentryentity collection is
        // read without a null check, so it must exist.
        Set<Long> mftentryPkvalus = new HashSet<>(10);
        if (null != mftorderBills && null != manftechInfos) {
            for (DynamicObject mftorderBill : mftorderBills) {
                if (null != mftorderBill) {
                    DynamicObjectCollection srcorderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject srcorderEntry : srcorderEntrys) {
                        // Main-product rows are skipped; only the other product types are judged
                        // by the operation that outputs them.
                        if (null != srcorderEntry && !StringUtils.equals(ManuBillProductTypeEnum.MAIN.getValue(),
                                srcorderEntry.getString("producttype"))) {
                            DynamicObject outputoperation = srcorderEntry.getDynamicObject("outputoperation");
                            if (null != outputoperation) {
                                // The row's pid is taken as the order entry whose operation plan
                                // is searched; the ID added is the row's own ID, not pid.
                                long pid = srcorderEntry.getLong("pid");
                                long outputoperationId = outputoperation.getLong("id");
                                if (isOperationExistInOpr(pid, outputoperationId, manftechInfos)) {
                                    mftentryPkvalus.add(srcorderEntry.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
        return mftentryPkvalus;
    }

    /**
     * 判断工序是否存在于工单分录的工序计划中，且匹配的工序均为F、G状态或已作废
     */
    public static boolean isOperationExistInOpr(long mftOrderEntryId, long operationId, List<DynamicObject> manftechInfos) {
        // Returns true only when the operation appears at least once in a plan for this entry and
        // every matching occurrence has status F or G or is invalid. No matching plan, or a match
        // nowhere, gives false.
        boolean result = false;
        if (null != manftechInfos) {
            boolean isOperationInOprs = false;
            boolean isAllOprsPass = true;
            List<String> manftechStatusList = new ArrayList<>(10);
            manftechStatusList.add("F");
            manftechStatusList.add("G");
            // All plans are scanned because several may belong to the same entry.
            for (DynamicObject manftechInfo : manftechInfos) {
                DynamicObject mftentryseq = manftechInfo.getDynamicObject("mftentryseq");
                if (null != mftentryseq) {
                    long mftentryseqId = mftentryseq.getLong("id");
                    if (mftOrderEntryId == mftentryseqId) {
                        DynamicObjectCollection oprentryentity = manftechInfo.getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject oprentry : oprentryentity) {
                            if (null != oprentry && null != oprentry.getDynamicObject("oproperation")
                                    && operationId == oprentry.getDynamicObject("oproperation").getLong("id")) {
                                isOperationInOprs = true;
                                if (!manftechStatusList.contains(oprentry.getString("oprstatus")) && !oprentry.getBoolean("oprinvalid")) {
                                    isAllOprsPass = false;
                                    // Only the inner loop stops; later plans are still scanned,
                                    // but isAllOprsPass stays false once set, so the result is
                                    // already decided.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            result = isOperationInOprs && isAllOprsPass;
        }
        return result;
    }

    /**
     * 查询生产订单分录对应的工序计划单
     *
     * @param entityKey
     * @param orderEntryPkValueList
     * @return 工序计划单集合
     */
    public static List<DynamicObject> queryPushedManftechInfos(String entityKey, Set<Long> orderEntryPkValueList) {
        // A blank entity key or an empty ID set gives an empty, modifiable list without a load.
        List<DynamicObject> result = new ArrayList<>(10);
        if (StringUtils.isNotBlank(entityKey) && null != orderEntryPkValueList && orderEntryPkValueList.size() > 0) {
            // The operation-plan entity is derived from the order's entity key, so each order type
            // reads its matching plan bill.
            String manftechEntityKey = MftManftechIdentityEnum.getBillIdentityByEntityKey(entityKey);
            QFilter manftechQFilter = new QFilter("mftentryseq.id", "in", orderEntryPkValueList);
            // Only the listed fields are loaded; code reading other properties from these objects
            // will not find them filled.
            DynamicObject[] manftechBills = BusinessDataServiceHelper.load(manftechEntityKey, "mftentryseq.id,oprentryentity.oproperation,oprentryentity.oprstatus,oprentryentity.oprinvalid,oprentryentity.oprparent,oprentryentity.oprno",
                    new QFilter[]{manftechQFilter});
            if (null != manftechBills) {
                // Arrays.asList wraps the loaded array in a fixed-size list, so callers cannot add
                // or remove elements.
                result = Arrays.asList(manftechBills);
            }
        }
        return result;
    }

    /**
     * 单据已作废时，不能拆分
     *
     * @param mftorderBill
     * @return
     */
    public static String checkOrderBillStatus(DynamicObject mftorderBill) {
        // Empty string means the check passed; a null bill also passes.
        String checkInfo = "";
        if (null != mftorderBill) {
            String billStatus = mftorderBill.getString("billstatus");
            if (StringUtils.equals("D", billStatus)) {
                // The message uses the bill type's localized display name, so the same text fits
                // any order entity.
                String displayName = mftorderBill.getDynamicObjectType().getDisplayName().getLocaleValue();
                checkInfo = String.format(ResManager.loadKDString("%s已作废，不允许工单拆分处理。",
                        "OrderSplitValidateService_8",
                        "bd-mpdm-business",
                        new Object[0]), displayName);
            }
        }
        return checkInfo;
    }

    /**
     * 分录的任务状态是完工或者业务状态不是正常状态的订单分录不能拆分
     *
     * @param mftorderEntry
     * @return
     */
    public static String checkOrderEntrysStatus(DynamicObject mftorderEntry) {
        // A null entry passes.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            String entryTaskStatus = mftorderEntry.getString("taskstatus");
            String entryBizStatus = mftorderEntry.getString("bizstatus");
            // The business status is tested first, so an entry that fails both checks reports only
            // the business-status message.
            if (!StringUtils.equals(ManuBillBizStatusEnum.NORMAL.getValue(), entryBizStatus)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：业务状态不是正常状态。",
                        "OrderSplitValidateService_9",
                        "bd-mpdm-business",
                        new Object[0]), seq);
            } else if (StringUtils.equals(ManuBillTaskStatusEnum.ENDWORK.getValue(), entryTaskStatus)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：任务状态为完工状态。",
                        "OrderSplitValidateService_10",
                        "bd-mpdm-business",
                        new Object[0]), seq);
            }
        }
        return checkInfo;
    }

    /**
     * 单据状态为已审核且分录计划状态为已下达时，不能拆分
     *
     * @param mftorderBill
     * @param mftorderEntry
     * @param splitEntry
     * @return
     */
    public static String checkOrderPlanStatus(DynamicObject mftorderBill, DynamicObject mftorderEntry, DynamicObject splitEntry) {
        // Returns empty unless bill, entry and split entry are all non-null.
        String checkInfo = "";
        if (mftorderBill != null && null != mftorderEntry && splitEntry != null) {
            int seq = mftorderEntry.getInt("seq");
            String billStatus = mftorderBill.getString("billstatus");
            String planStatus = mftorderEntry.getString("planstatus");
            // Fails only when both bill status and plan status equal "C"; either alone passes.
            if (StringUtils.equals("C", billStatus) && StringUtils.equals("C", planStatus)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：%2$s已下达。",
                        "OrderSplitValidateService_11",
                        "bd-mpdm-business",
                        new Object[0]),
                        seq,
                        mftorderBill.getDynamicObjectType().getDisplayName().getLocaleValue());
            }
        }
        return checkInfo;
    }

    /**
     * 分录在不能拆分的工序计划分录集合中时，不能拆分
     *
     * @param mftorderEntry
     * @param manftechSet   包含所有不能拆分的工序计划分录
     * @return
     */
    public static String checkSfcMaInfo(DynamicObject mftorderEntry, Set<Long> manftechSet) {
        // manftechSet must be non-null; it is normally the set from
        // queryPushedManftechMftentryPkvalus, keyed by order entry ID.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            long mftorderEntryId = mftorderEntry.getLong("id");
            if (manftechSet.contains(mftorderEntryId)) {
                checkInfo =
                        String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，须满足条件：工序状态为“创建”、“计划”、“计划确认”、“下达”或者“开工”且工序未作废。",
                                "OrderSplitValidateService_16",
                                "bd-mpdm-business",
                                new Object[0]),
                                seq);

            }
        }
        return checkInfo;
    }

    /**
     * 分录在不能生成委外工单的工序计划分录集合中时，校验失败
     *
     * @param mftorderEntry
     * @param manftechSet   包含所有不能拆分的工序计划分录
     * @return
     */
    public static String checkSfcOmMaInfo(DynamicObject mftorderEntry, Set<Long> manftechSet) {
        // Same lookup as checkSfcMaInfo, but the set is expected from manftechOmValFail and the
        // message belongs to outsourced-order generation.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            long mftorderEntryId = mftorderEntry.getLong("id");
            if (manftechSet.contains(mftorderEntryId)) {
                checkInfo =
                        String.format(ResManager.loadKDString("第%1$s行分录生成委外工单失败，原因：工序计划的工序状态不能存在开工、完工、关闭状态。",
                                "OrderSplitValidateService_26",
                                "bd-mpdm-business",
                                new Object[0]),
                                seq);
            }
        }
        return checkInfo;
    }

    /**
     * 存在未审核的组件清单变更单时不能拆分
     *
     * @param mftorderEntry
     * @param orderEntryIds 存在未审核组件清单变更单的分录ID
     * @return
     */
    public static String checkUnAuditXmftstockInfo(DynamicObject mftorderEntry, Set<Long> orderEntryIds) {
        // orderEntryIds must be non-null, normally from queryUnAuditXmftstockBill.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            long mftorderEntryId = mftorderEntry.getLong("id");
            if (orderEntryIds.contains(mftorderEntryId)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：存在未审核的组件清单变更单。",
                        "OrderSplitValidateService_24",
                        "bd-mpdm-business",
                        new Object[0]), seq);
            }
        }
        return checkInfo;
    }

    /**
     * 存在未审核的工单变更单时不能拆分
     *
     * @param mftorderEntry
     * @param orderEntryIds 存在未审核工单变更单的分录ID
     * @return
     */
    public static String checkUnAuditXmftorderInfo(DynamicObject mftorderEntry, Set<Long> orderEntryIds) {
        // orderEntryIds must be non-null, normally from queryUnAuditXmftorderBill.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            long mftorderEntryId = mftorderEntry.getLong("id");
            if (orderEntryIds.contains(mftorderEntryId)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：存在未审核的工单变更单。",
                        "OrderSplitValidateService_12",
                        "bd-mpdm-business",
                        new Object[0]), seq);
            }
        }
        return checkInfo;
    }

    /**
     * 分录全部拆分且分录没有入库量、没有汇报量时，不能拆分
     *
     * @param mftorderEntry
     * @param actSplitQtyMap 分录ID对应的拆分数量
     * @param billname
     * @return
     */
    public static String checkAllSplitInfo(DynamicObject mftorderEntry, Map<Long, BigDecimal> actSplitQtyMap, String billname) {
        // A full split is rejected only when the entry has neither stock-in nor reported quantity.
        // With qty 100 and a planned split of 100, stockqty 0 and rptqty 0 fail, while rptqty 5
        // passes.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            long mftorderEntryId = mftorderEntry.getLong("id");
            BigDecimal orderQty = mftorderEntry.getBigDecimal("qty");
            // 拆分分录的预期总拆分数量
            BigDecimal actSplitQty = actSplitQtyMap.get(mftorderEntryId);
            // compareTo ignores scale, so 100 and 100.00 count as a full split; an entry missing
            // from the map passes.
            if (null != actSplitQty && actSplitQty.compareTo(orderQty) == 0) {
                BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");
                // stockqty and rptqty are read without null checks and must be present on the
                // entry.
                if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                    checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：原%2$s行不允许全部拆分。",
                            "OrderSplitValidateService_25",
                            "bd-mpdm-business",
                            new Object[0]), seq, billname);
                }
            }
        }
        return checkInfo;
    }

    /**
     * 分录的产品类型不是"C"时不能拆分（联副产品不支持拆分）
     *
     * @param mftorderEntry
     * @return
     */
    public static String checkOrderEntryProductType(DynamicObject mftorderEntry) {
        // Any product type other than "C", including a null one, fails.
        String checkInfo = "";
        if (null != mftorderEntry) {
            int seq = mftorderEntry.getInt("seq");
            String productType = mftorderEntry.getString("producttype");
            if (!StringUtils.equals("C", productType)) {
                checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：联副产品不支持拆分工单处理。",
                        "OrderSplitValidateService_13",
                        "bd-mpdm-business",
                        new Object[0]), seq);
            }
        }
        return checkInfo;
    }

    /**
     * 分录没有可拆分数量时校验失败，可拆分数量（基本单位）见 calSeparableBaseQty
     *
     * @param mftorderEntry
     * @param mftorderBill
     * @param transferMap   工序分录ID对应的转工序基本数量
     * @param techBill      工序计划单
     * @param opName        操作名称
     * @return
     */
    public static String checkOrderEntryQtyNew(DynamicObject mftorderEntry, DynamicObject mftorderBill, Map<Long, BigDecimal> transferMap, DynamicObject techBill, String opName) {
        // Entry and bill must be non-null; a missing transaction type makes calSeparableBaseQty
        // return zero, so the check fails.
        String checkInfo = "";
        int seq = mftorderEntry.getInt("seq");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        BigDecimal separablebaseqty = calSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        if (separablebaseqty.compareTo(BigDecimal.ZERO) <= 0) {
            checkInfo = String.format(
                    ResManager.loadKDString("第%1$s行分录%2$s失败，原因：可拆分数量不足。",
                            "OrderSplitValidateService_23",
                            "bd-mpdm-business",
                            new Object[0]),
                    seq, opName);
        }
        return checkInfo;
    }

    /**
     * 分录没有可拆分数量时校验失败，可拆分数量（基本单位）见 calSeparableBaseQty
     *
     * @param mftorderEntry
     * @param mftorderBill
     * @param transferMap   工序分录ID对应的转工序基本数量
     * @param techBill      工序计划单
     * @param opName        操作名称
     * @return
     */
    public static String checkLeftOrderEntryQty(DynamicObject mftorderEntry, DynamicObject mftorderBill, Map<Long, BigDecimal> transferMap, DynamicObject techBill, String opName) {
        // Runs the same calculation and returns the same message key as checkOrderEntryQtyNew.
        String checkInfo = "";
        int seq = mftorderEntry.getInt("seq");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        BigDecimal separablebaseqty = calSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        if (separablebaseqty.compareTo(BigDecimal.ZERO) <= 0) {
            checkInfo = String.format(
                    ResManager.loadKDString("第%1$s行分录%2$s失败，原因：可拆分数量不足。",
                            "OrderSplitValidateService_23",
                            "bd-mpdm-business",
                            new Object[0]),
                    seq, opName);
        }
        return checkInfo;
    }

    /**
     * 委外工单分录没有可拆分数量时校验失败，可拆分数量（基本单位）见 omCalSeparableBaseQty
     *
     * @param mftorderEntry
     * @param mftorderBill
     * @param transferMap   工序分录ID对应的转工序基本数量
     * @param techBill      工序计划单
     * @return
     */
    public static String omCheckOrderEntryQtyNew(DynamicObject mftorderEntry, DynamicObject mftorderBill, Map<Long, BigDecimal> transferMap, DynamicObject techBill) {
        // Uses the outsourcing calculation, where purchase push-down quantity takes the place of
        // stock-in quantity; a missing transaction type again yields zero and a failure.
        String checkInfo = "";
        int seq = mftorderEntry.getInt("seq");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        BigDecimal separablebaseqty = omCalSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        if (separablebaseqty.compareTo(BigDecimal.ZERO) <= 0) {
            checkInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分失败，委外工单分录数量-下推汇报数量必须大于0且委外工单分录基本数量-下推采购基本数量必须大于0。",
                    "OrderSplitValidateService_28",
                    "bd-mpdm-business",
                    new Object[0]), seq);
        }
        return checkInfo;
    }

    /**
     * 工序可拆分数量 = 基本数量 - (汇报基本数量，入库数量，未完工未作废工序的下推汇报、转工序、委外数量)最大值
     * 非工序可拆分数量 = 基本数量 - max(汇报基本数量，入库数量)
     *
     * @param transactiontype
     * @param mftorderEntry
     * @param transferMap
     * @param techBill
     * @return
     */
    public static BigDecimal calSeparableBaseQty(DynamicObject transactiontype, DynamicObject mftorderEntry, Map<Long, BigDecimal> transferMap, DynamicObject techBill) {
        // Stays zero when the transaction type is null, which the callers treat as nothing to
        // split.
        BigDecimal separablebaseqty = BigDecimal.ZERO;
        if (null != transactiontype) {
            DynamicObject material = mftorderEntry.getDynamicObject("material");
            DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");
            DynamicObject unit = mftorderEntry.getDynamicObject("unit");
            DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
            BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");
            BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
            BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");
            // Reported quantity is kept in the production unit and converted to the base unit with
            // the material's conversion; stockqty is used without conversion, as if already in the
            // base unit.
            BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
            boolean isprocedure = transactiontype.getBoolean("isprocedure");
            if (isprocedure) {
                BigDecimal baseqtyInOrderEntry = mftorderEntry.getBigDecimal("baseqty");
                // Starting from zero means the subtracted amount is never negative even if
                // reported or stock quantities are.
                BigDecimal maxBaseQty = BigDecimal.ZERO.max(rptbaseqty).max(inwarbaseqty);
                List<String> manftechStatusList = new ArrayList<>(10);
                manftechStatusList.add("F");
                manftechStatusList.add("G");
                if (null != techBill) {
                    DynamicObjectCollection oprentrys = techBill.getDynamicObjectCollection("oprentryentity");
                    // Operations with status F or G or flagged invalid are skipped; every other
                    // operation can raise the amount already consumed.
                    for (DynamicObject oprentry : oprentrys) {
                        if (null != oprentry && !manftechStatusList.contains(oprentry.getString("oprstatus"))
                                && !oprentry.getBoolean("oprinvalid")) {
                            BigDecimal pushreportbaseqty = oprentry.getBigDecimal("pushreportbaseqty");
                            if (null != pushreportbaseqty) {
                                maxBaseQty = maxBaseQty.max(pushreportbaseqty);
                            }
                            // Transfer quantity for an operation is looked up by the operation row
                            // ID; a missing key or a null map counts as zero before
                            // oprtotaloutbaseqty is added to it.
                            BigDecimal transferBaseQty = BigDecimal.ZERO;
                            if (null != transferMap) {
                                transferBaseQty = null == transferMap.get(oprentry.getLong("id")) ? BigDecimal.ZERO
                                        : transferMap.get(oprentry.getLong("id"));
                            }
                            BigDecimal oprtotaloutbaseqty = oprentry.getBigDecimal("oprtotaloutbaseqty");
                            if (null != transferBaseQty && null != oprtotaloutbaseqty) {
                                transferBaseQty = transferBaseQty.add(oprtotaloutbaseqty);
                            }
                            if (null != transferBaseQty) {
                                maxBaseQty = maxBaseQty.max(transferBaseQty);
                            }
                            // entrustorderqty is compared as it stands, alongside the base-unit
                            // quantities.
                            BigDecimal entrustorderqty = oprentry.getBigDecimal("entrustorderqty");
                            if (null != entrustorderqty) {
                                maxBaseQty = maxBaseQty.max(entrustorderqty);
                            }
                        }
                    }
                }
                // Example: baseqty 100, rptbaseqty 20, stockqty 30, one live operation with
                // pushreportbaseqty 25, transfer 10 plus out 15 and entrusted 40 gives max 40, so
                // 60 is separable. The result can be negative when consumption exceeds the base
                // quantity.
                separablebaseqty = baseqtyInOrderEntry.subtract(maxBaseQty);
            } else {
                // Subtracting the larger of the two amounts: baseqty 100, rptbaseqty 20, stockqty
                // 30 gives min(80, 70) = 70. Operation data is ignored on this path.
                separablebaseqty = baseqty.subtract(rptbaseqty).min(baseqty.subtract(inwarbaseqty));
            }
        }
        return separablebaseqty;
    }

    /**
     * 委外工序可拆分数量 = 基本数量 - (汇报基本数量，下推采购数量，未完工未作废工序的下推汇报、转工序数量)最大值
     * 非工序可拆分数量 = 基本数量 - max(汇报基本数量，下推采购数量)
     *
     * @param transactiontype
     * @param mftorderEntry
     * @param transferMap
     * @param techBill
     * @return
     */
    public static BigDecimal omCalSeparableBaseQty(DynamicObject transactiontype, DynamicObject mftorderEntry, Map<Long, BigDecimal> transferMap, DynamicObject techBill) {
        // Mirrors calSeparableBaseQty, but uses purpushqty instead of stockqty, ignores entrusted
        // quantity and rebuilds the push-report base quantity from operation quantities.
        logger.info("-----omCalSeparableBaseQty in----");
        // 基本单位可拆分数量
        BigDecimal separablebaseqty = BigDecimal.ZERO;
        if (null != transactiontype) {
            logger.info("-----omCalSeparableBaseQty null != transactiontype ----");
            DynamicObject material = mftorderEntry.getDynamicObject("material");
            DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");
            DynamicObject unit = mftorderEntry.getDynamicObject("unit");
            DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
            // 基本单位计划数量
            BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");
            // 汇报数量，以生产单位数量
            BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
            BigDecimal purpushqty = mftorderEntry.getBigDecimal("purpushqty");
            // rptbaseqty is logged with toPlainString, so the conversion result must be non-null.
            BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
            logger.info("-----omCalSeparableBaseQty rptbaseqty ----" + rptbaseqty.toPlainString());
            boolean isprocedure = transactiontype.getBoolean("isprocedure");
            if (isprocedure) {
                logger.info("-----omCalSeparableBaseQty isprocedure ----");
                // 生产订单分录基本数量
                BigDecimal baseqtyInOrderEntry = mftorderEntry.getBigDecimal("baseqty");
                // purpushqty is compared against base quantities without unit conversion.
                BigDecimal maxBaseQty = BigDecimal.ZERO.max(rptbaseqty).max(purpushqty);
                List<String> manftechStatusList = new ArrayList<>(10);
                manftechStatusList.add("F");
                manftechStatusList.add("G");
                if (null != techBill) {
                    DynamicObjectCollection oprentrys = techBill.getDynamicObjectCollection("oprentryentity");
                    logger.info("-----omCalSeparableBaseQty oprentrys.size() ----" + oprentrys.size());
                    for (DynamicObject oprentry : oprentrys) {
                        if (null != oprentry && !manftechStatusList.contains(oprentry.getString("oprstatus"))
                                && !oprentry.getBoolean("oprinvalid")) {
                            BigDecimal pushreportbaseqty = BigDecimal.ZERO;
                            BigDecimal pushreportqty = oprentry.getBigDecimal("pushreportqty");
                            logger.info("-----omCalSeparableBaseQty pushreportqty ----" + pushreportqty);
                            // Conversion runs only for a positive push-report quantity; otherwise
                            // this operation contributes zero here, which cannot raise the running
                            // maximum.
                            if (null != pushreportqty && pushreportqty.compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal headPushreportbaseqty = transferOpQtyToHeadQty(oprentry);
                                logger.info("-----omCalSeparableBaseQty headPushreportbaseqty ----" + headPushreportbaseqty);
                                // The operation quantity is first scaled to the plan's head
                                // quantity, then converted from the operation's head unit to the
                                // plan's base unit using the plan's material.
                                pushreportbaseqty =
                                        getMaterielUnitRateConvertQty(techBill, headPushreportbaseqty, oprentry.getDynamicObject("headunit"),
                                                techBill.getDynamicObject("baseunit"));
                                logger.info("-----omCalSeparableBaseQty pushreportbaseqty ----" + pushreportbaseqty);
                            }
                            if (null != pushreportbaseqty) {
                                maxBaseQty = maxBaseQty.max(pushreportbaseqty);
                            }
                            // Transfer handling matches calSeparableBaseQty: map value by
                            // operation row ID, missing as zero, plus oprtotaloutbaseqty.
                            BigDecimal transferBaseQty = BigDecimal.ZERO;
                            if (null != transferMap) {
                                transferBaseQty = null == transferMap.get(oprentry.getLong("id")) ? BigDecimal.ZERO
                                        : transferMap.get(oprentry.getLong("id"));
                            }
                            BigDecimal oprtotaloutbaseqty = oprentry.getBigDecimal("oprtotaloutbaseqty");
                            if (null != transferBaseQty && null != oprtotaloutbaseqty) {
                                transferBaseQty = transferBaseQty.add(oprtotaloutbaseqty);
                            }
                            if (null != transferBaseQty) {
                                maxBaseQty = maxBaseQty.max(transferBaseQty);
                            }
                        }
                    }
                }
                // Example: baseqty 100, rptbaseqty 20, purpushqty 10 and one live operation whose
                // converted push-report is 60 gives max 60 and 40 separable.
                separablebaseqty = baseqtyInOrderEntry.subtract(maxBaseQty);
            } else {
                // Non-procedure orders: baseqty 100, rptbaseqty 20, purpushqty 35 gives min(80,
                // 65) = 65.
                separablebaseqty = baseqty.subtract(rptbaseqty).min(baseqty.subtract(purpushqty));
            }
        }
        return separablebaseqty;
    }

    /**
     * 不做校验，始终返回空字符串
     *
     * @param mftorderEntry
     * @return
     */
    public static String checkOrderEntryQty(DynamicObject mftorderEntry) {
        // An empty string is the pass value for every check here, so callers always see a pass.
        String checkInfo = "";
        return checkInfo;
    }

    /**
     * 查询存在未审核工单变更单的生产订单分录ID
     *
     * @param orderEntryIds
     * @return
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds) {
        // Uses the default order change-bill entity.
        return queryUnAuditXmftorderBill(orderEntryIds, "pom_xmftorder");
    }

    /**
     * 查询存在未审核工单变更单的生产订单分录ID
     *
     * @param orderEntryIds
     * @param xorderEntityKey 工单变更单实体标识
     * @return
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds, String xorderEntityKey) {
        // Change bills whose billstatus is anything but "C" count as unaudited.
        Set<Long> result = new HashSet<Long>(10);
        QFilter filter = new QFilter("billstatus", "!=", "C");
        // Entry IDs are passed as strings for the source-entry field; null IDs are dropped by
        // listConvertToStr.
        filter.and(new QFilter("treeentryentity.srcbillentryid", "in", listConvertToStr(orderEntryIds)));
        DataSet dataSet = null;
        try {
            // The first argument only names the query; the DataSet is iterated directly and closed
            // in finally.
            dataSet = QueryServiceHelper.queryDataSet("PomOrderCloseUtilsFilter", xorderEntityKey, "treeentryentity.srcbillentryid",
                    new QFilter[]{filter}, null);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long orderEntryId = row.getLong("treeentryentity.srcbillentryid");
                result.add(orderEntryId);
            }
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * 查询存在未审核组件清单变更单的生产订单分录ID
     *
     * @param orderEntryIds
     * @return
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds) {
        // Uses the default component-list change-bill entity.
        return queryUnAuditXmftstockBill(orderEntryIds, "pom_xmftstock");
    }

    /**
     * 查询存在未审核组件清单变更单的生产订单分录ID
     *
     * @param orderEntryIds
     * @param stockEntityKey 组件清单变更单实体标识
     * @return
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds, String stockEntityKey) {
        Set<Long> result = new HashSet<Long>(10);
        QFilter filter = new QFilter("billstatus", "!=", "C");
        // Unlike the order change-bill query, the Long IDs are passed unconverted against
        // orderentryid.
        filter.and(new QFilter("orderentryid", "in", orderEntryIds));
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("PomOrderCloseUtilsFilter", stockEntityKey, "orderentryid",
                    new QFilter[]{filter}, null);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long orderEntryId = row.getLong("orderentryid");
                result.add(orderEntryId);
            }
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * list<Long>结果集转成list<String>
     *
     * @param orderEntryIds
     * @return
     */
    public static List<String> listConvertToStr(List<Long> orderEntryIds) {
        // Keeps input order and skips null IDs; a null or empty input gives an empty, modifiable
        // list.
        List<String> result = new ArrayList<String>(10);
        if (null != orderEntryIds && !orderEntryIds.isEmpty()) {
            for (Long entryId : orderEntryIds) {
                if (null != entryId) {
                    result.add(entryId.toString());
                }
            }
            return result;
        }
        return result;
    }

    /**
     * 获取物料对应单位换算后的数量
     *
     * @param billObj
     * @param qty      当前qty
     * @param srcUnit  源单位
     * @param destUnit 目标单位
     * @return
     */
    private static BigDecimal getMaterielUnitRateConvertQty(DynamicObject billObj, BigDecimal qty, DynamicObject srcUnit, DynamicObject destUnit) {
        // qty must be non-null because it is logged with toPlainString; null units are logged as
        // empty names.
        logger.info("getMaterielUnitRateConvertQty in");
        logger.info("getMaterielUnitRateConvertQty qty" + qty.toPlainString());
        logger.info("getMaterielUnitRateConvertQty srcUnit" + (null == srcUnit ? "" : srcUnit.getString("name")));
        logger.info("getMaterielUnitRateConvertQty destUnit" + (null == destUnit ? "" : destUnit.getString("name")));
        // The material is read from the bill passed in, which is the operation plan when called
        // from omCalSeparableBaseQty.
        DynamicObject material = billObj.getDynamicObject("material");
        // UnitConvertHelper gets the destination unit ID before the source unit ID, then the
        // material ID; a missing unit or material is passed as a null ID, and the message buffer
        // is a fresh one that is discarded.
        return UnitConvertHelper.calculateNewQty(qty, destUnit == null ? null : destUnit.getLong("id"), srcUnit == null ? null : srcUnit.getLong("id"),
                material == null ? null : material.getLong("id"), new StringBuilder());
    }

    /**
     * 工序下推汇报数量折算为表头数量
     * 下推汇报数量 * 表头数量 / 工序数量
     *
     * @param oprentryRow
     * @return
     */
    private static BigDecimal transferOpQtyToHeadQty(DynamicObject oprentryRow) {
        // Scales an operation's push-report quantity to head units by the ratio of head quantity
        // to operation quantity. Example: push-report 30, headqty 100, operationqty 50 gives 30 ×
        // 100 / 50 = 60.
        logger.info("transferOpQtyToHeadQty in");
        BigDecimal pushreportqty = oprentryRow.getBigDecimal("pushreportqty");
        // pushreportqty, headqty and operationqty must all be non-null, since each is logged with
        // toPlainString before use.
        logger.info("transferOpQtyToHeadQty pushreportqty" + pushreportqty.toPlainString());
        // 表头数量（折算基数）
        BigDecimal headqty = oprentryRow.getBigDecimal("headqty");
        logger.info("transferOpQtyToHeadQty headqty" + headqty.toPlainString());
        // 工序数量（折算出数量）
        BigDecimal operationqty = oprentryRow.getBigDecimal("operationqty");
        logger.info("transferOpQtyToHeadQty operationqty" + operationqty.toPlainString());
        // DECIMAL128 keeps non-terminating quotients such as 1/3 from throwing; a zero
        // operationqty still throws ArithmeticException.
        return pushreportqty.multiply(headqty).divide(operationqty, MathContext.DECIMAL128);
    }

}
