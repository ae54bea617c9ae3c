/*
 * Computes component list quantities from work-order quantities and BOM ratios, and maintains
 * links between list rows. updateStock4ManuChangeBillChange chains the calculators:
 * calculateStandQty gives the standard quantity, calculateDemadQty adds loss, and aculUnSendQty
 * derives what is still to be issued, each step reading the field the previous one wrote.
 * aculUseQty caps its result at the net issue from netIssueQty, and aculWIPQty subtracts the
 * stored used quantity from that net issue.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 生产组件清单生成与计算工具类
 */
public class MPDMMftGenStocksUtils {

    /**
     * Turns a percentage use ratio into a fraction, for example 80 into 0.8000.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 工单变更（数量、BOM等）后同步组件清单：表头取工单分录的数量，分录按工单基本数量重算标准用量、需求量和未发量
     *
     * @param order 生产工单
     * @param orderEntry 生产工单分录
     * @param stock 组件清单
     * @param isCalQty 是否重算分录数量
     * @param isNewStock 是否为新生成的组件清单（写入工单编号）
     * @param manftechInfos 工序计划
     */
    public static void updateStock4ManuChangeBillChange(DynamicObject order, DynamicObject orderEntry, DynamicObject stock,
                                                        boolean isCalQty, boolean isNewStock, List<DynamicObject> manftechInfos) {
        // The order number is written only for a new list, but the header quantity and base
        // quantity below are synced on every call, even when isCalQty is false.
        if (isNewStock) {
            stock.set("orderno", order.get("billno"));
        }
        stock.set("qty", orderEntry.get("qty"));
        stock.set("baseqty", orderEntry.get("baseqty"));
        if (!isCalQty) {
            return;
        }
        DynamicObject transactionType = order.getDynamicObject("transactiontype");
        // Without a transaction type, loss is ignored and demand equals the standard quantity.
        boolean isConsiderLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
        BigDecimal orderQty = orderEntry.getBigDecimal("baseqty");
        for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
            DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
            BigDecimal useRatio = stockEntry.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP);
            BigDecimal standQty = calculateStandQty(unit, stockEntry.getString("qtytype"), useRatio, orderQty,
                    stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
            stockEntry.set("standqty", standQty);
            stockEntry.set("demandqty", calculateDemadQty(getPrecision(unit), isConsiderLoss, standQty,
                    stockEntry.getBigDecimal("scraprate"), stockEntry.getBigDecimal("fixscrap"),
                    stockEntry.getString("wastagerateformula")));
            // Runs after demandqty is set, because aculUnSendQty reads the row's newly written
            // demand quantity.
            stockEntry.set("unissueqty", aculUnSendQty(stockEntry));
        }
    }

    /**
     * 标准用量：用量类型 A、C（与 ManufstockPropertyChangeUtils 一致）= 工单数量 × 分子 / 分母 × 使用比例；B = 分子 / 分母 × 使用比例
     *
     * @param unit 计量单位（取精度）
     * @param qtyType 用量类型
     * @param useRatio 使用比例（小数）
     * @param orderQty 工单基本数量
     * @param numerator 用量分子
     * @param denominator 用量分母
     * @return 标准用量
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useRatio, BigDecimal orderQty,
                                               BigDecimal numerator, BigDecimal denominator) {
        // A null or zero denominator yields zero instead of a division error.
        if (denominator == null || denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, numerator 2, ratio 1, order quantity 10 and denominator 4 give 5.00 for
        // type A or C; type B ignores the order quantity and gives 0.50.
        BigDecimal qty = numerator.multiply(useRatio);
        if ("A".equals(qtyType) || "C".equals(qtyType)) {
            qty = qty.multiply(orderQty);
        }
        return qty.divide(denominator, getPrecision(unit), RoundingMode.HALF_UP);
    }

    /**
     * 需求量：不考虑损耗时等于标准用量；损耗率公式A：标准用量 /（1 - 损耗率）+ 固定损耗，B：标准用量 ×（1 + 损耗率）+ 固定损耗；标准用量为0时为0
     *
     * @param precision 精度
     * @param isConsiderLoss 是否考虑损耗
     * @param standQty 标准用量
     * @param scrapRate 损耗率
     * @param fixScrap 固定损耗
     * @param wastageRateFormula 损耗率公式
     * @return 需求量
     */
    public static BigDecimal calculateDemadQty(int precision, boolean isConsiderLoss, BigDecimal standQty, BigDecimal scrapRate,
                                               BigDecimal fixScrap, String wastageRateFormula) {
        // For formula A, a scrap rate of 0.2, fixed loss 1 and standard quantity 10 give 10 / 0.8
        // + 1 = 13.50 at precision 2; formula B gives 10 × 1.2 + 1 = 13.00. A scrap rate of
        // exactly 1 skips formula A, avoiding division by zero, so demand stays at the standard
        // quantity.
        BigDecimal qty = standQty;
        // 与生产备料的损耗计算一致：损耗率按比例取值
        if (isConsiderLoss && "A".equals(wastageRateFormula) && scrapRate.compareTo(BigDecimal.ONE) != 0) {
            qty = standQty.divide(BigDecimal.ONE.subtract(scrapRate), precision, RoundingMode.HALF_UP).add(fixScrap);
        } else if (isConsiderLoss && "B".equals(wastageRateFormula)) {
            qty = standQty.multiply(BigDecimal.ONE.add(scrapRate)).add(fixScrap);
        }
        // A zero standard quantity forces zero demand, so fixed loss is never charged on a row
        // that needs nothing.
        if (standQty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ZERO;
        }
        return qty.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 计量单位精度，无单位时取4位
     */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 4 : unit.getInt("precision");
    }

    /**
     * 未发量 = 需求量 - 实发数量，不小于0
     */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        BigDecimal qty = stockEntry.getBigDecimal("demandqty").subtract(stockEntry.getBigDecimal("actissueqty"));
        // For example, demand 10 with 12 already issued gives -2, which is clamped to 0.
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /**
     * 实发数量：允许负数发料的组件按需求量自动发料（实发 = 需求量），其余保持已领料的实发数量
     */
    public static BigDecimal aculActissueQty(DynamicObject stockEntry) {
        // Rows that allow negative issue report their full demand as issued, whatever was actually
        // picked.
        if (stockEntry.getBoolean("iscannegative")) {
            return stockEntry.getBigDecimal("demandqty");
        }
        return stockEntry.getBigDecimal("actissueqty");
    }

    /**
     * 可发数量 = 超发上限数量 - 实发数量，不小于0
     */
    public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
        // Differs from aculUnSendQty only in using extraratioqty as the ceiling instead of
        // demandqty.
        BigDecimal qty = stockEntry.getBigDecimal("extraratioqty").subtract(stockEntry.getBigDecimal("actissueqty"));
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /**
     * 已领用数量：按工单分录已入库数量（合格、不合格、报废入库）折算的组件耗用量（按业务类型是否考虑损耗），
     * 不超过净领料数量（实发 + 补料 - 退料）；允许负数发料的组件为0
     *
     * @param stockEntry 组件清单分录
     * @param orderEntryId 生产工单分录ID
     * @param transactionType 业务类型
     * @param orderEntity 生产工单标识
     * @return 已领用数量
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
                                        String orderEntity) {
        if (stockEntry.getBoolean("iscannegative")) {
            return BigDecimal.ZERO;
        }
        // Adds up the qualified, unqualified and scrap receipt quantities over every row the query
        // returns for that entry id.
        DynamicObjectCollection rows = QueryServiceHelper.query(orderEntity,
                "treeentryentity.quainwaqty quainwaqty,treeentryentity.unquainwaqty unquainwaqty,treeentryentity.scrinwaqty scrinwaqty",
                new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        BigDecimal inQty = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            inQty = inQty.add(row.getBigDecimal("quainwaqty")).add(row.getBigDecimal("unquainwaqty"))
                    .add(row.getBigDecimal("scrinwaqty"));
        }
        BigDecimal issued = netIssueQty(stockEntry);
        // If nothing has been received or nothing has been net issued, nothing counts as used.
        if (inQty.signum() == 0 || issued.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        BigDecimal useRatio = stockEntry.getBigDecimal("useratio").divide(HUNDRED, 4, RoundingMode.HALF_UP);
        // Reuses the standard and demand formulas with the received quantity in place of the order
        // quantity. For example, receipts 8 + 1 + 1 = 10, numerator 2, denominator 1, ratio 1 and
        // no loss give 20, which a net issue of 15 caps at 15.
        BigDecimal standQty = calculateStandQty(unit, stockEntry.getString("qtytype"), useRatio, inQty,
                stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
        boolean isConsiderLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
        BigDecimal useQty = calculateDemadQty(getPrecision(unit), isConsiderLoss, standQty,
                stockEntry.getBigDecimal("scraprate"), stockEntry.getBigDecimal("fixscrap"),
                stockEntry.getString("wastagerateformula"));
        return useQty.min(issued);
    }

    /**
     * 在制数量 = 实发 + 补料 - 退料 - 已领用数量
     */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        // Reads the stored useqty, so the result of aculUseQty must be written to the row first.
        // For example, 20 issued, 5 fed, 3 rejected and 15 used leave 7 in process.
        return netIssueQty(stockEntry).subtract(stockEntry.getBigDecimal("useqty"));
    }

    private static BigDecimal netIssueQty(DynamicObject stockEntry) {
        return stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
                .subtract(stockEntry.getBigDecimal("rejectedqty"));
    }

    /**
     * 按编码规则生成单号
     *
     * @param bill 单据
     * @param orgId 组织ID
     * @param entityName 单据标识
     * @return 单号，无编码规则时为null
     */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }

    /**
     * 替代料的主料分录：同一替代组（replacegroup）中非主料行的 reppid 指向主料行
     *
     * @param stocks 组件清单
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            // The first pass finds the main row of each nonzero group and gives it an id if it has
            // none, so the link never points at 0. If a group has several main rows, the last one
            // wins.
            Map<Integer, Long> mainEntryIds = new HashMap<>(16);
            for (DynamicObject stockEntry : stockEntrys) {
                int group = stockEntry.getInt("replacegroup");
                if (group != 0 && stockEntry.getBoolean("ismainreplace")) {
                    if (stockEntry.getLong("id") == 0L) {
                        stockEntry.set("id", DB.genLongId("t_pom_mftstockentry"));
                    }
                    mainEntryIds.put(group, stockEntry.getLong("id"));
                }
            }
            // The second pass links every non-main row whose group has a main row; rows in group
            // 0, or in a group without a main row, are left as they are.
            for (DynamicObject stockEntry : stockEntrys) {
                Long mainEntryId = mainEntryIds.get(stockEntry.getInt("replacegroup"));
                if (mainEntryId != null && !stockEntry.getBoolean("ismainreplace")) {
                    stockEntry.set("reppid", mainEntryId);
                }
            }
        }
    }

    /**
     * 下推失败的信息：结果信息及各源单的失败信息
     */
    public static String getErrByRes(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        // The overall message comes first, followed by each source bill's failure text, joined
        // with no separator.
        if (pushResult.getMessage() != null) {
            errMessage.append(pushResult.getMessage());
        }
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        return errMessage.toString();
    }

    /**
     * 组件清单的发料方式，取物料生产信息上的发料方式
     *
     * @param issueMode 物料生产信息的发料方式
     * @return 发料方式，没有时为空串
     */
    public static String getIssuemode(Object issueMode) {
        // A non-null value is converted to text and trimmed, so surrounding spaces are dropped.
        return issueMode == null ? "" : issueMode.toString().trim();
    }

    /**
     * 库存组织的货主：委托它的核算（10）组织（与 InvBillBotpHelper.getAccountByOrg 同向）
     *
     * @param orgId 库存（供应）组织ID
     * @return 货主组织ID
     */
    public static List<Object> getOwners(Long orgId) {
        // The result is copied into a new ArrayList, which callers may modify.
        return new ArrayList<Object>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
    }
}
