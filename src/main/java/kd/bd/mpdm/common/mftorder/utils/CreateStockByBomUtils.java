/*
 * Fills component lists from their manufacturing BOM and links child rows to parent rows.
 * expandBomStocks finds each list's work order and entry in the OrderBaseData maps, which
 * putOrderMap fills, so those maps must already hold them. It then appends one row per BOM entry
 * that is valid on the planned start date and hands the list to updateStock4ManuChangeBillChange
 * to recompute quantities. setPStockEntryId works only within the rows of one list.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按BOM生成组件清单工具类
 */
public class CreateStockByBomUtils {

    /**
     * 按组件清单的BOM（pdm_mftbom）展开分录：取工单计划开工时生效的BOM分录，生成组件清单分录并按工单数量计算用量
     *
     * @param stocks 组件清单（表头已有 orderid、orderentryid、bomid）
     * @param baseData 工单数据
     */
    public static void expandBomStocks(List<DynamicObject> stocks, OrderBaseData baseData) {
        for (DynamicObject stock : stocks) {
            DynamicObject order = baseData.getOrders().get(stock.getLong("orderid"));
            DynamicObject orderEntry = baseData.getOrderEntrys().get(stock.getLong("orderentryid"));
            DynamicObject bomRef = stock.getDynamicObject("bomid");
            // A list whose order, entry or BOM reference is missing is skipped and gets no rows.
            if (order == null || orderEntry == null || bomRef == null) {
                continue;
            }
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomRef.getPkValue(), "pdm_mftbom");
            if (bom == null) {
                continue;
            }
            // The planned start time selects BOM rows and also becomes each new row's demand date;
            // when it is null, every BOM row is taken.
            Date bizDate = orderEntry.getDate("planbegintime");
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                if (!isValid(bomEntry, bizDate)) {
                    continue;
                }
                DynamicObject stockEntry = stockEntrys.addNew();
                stockEntry.set("materialid", bomEntry.get("entrymaterialid"));
                stockEntry.set("materialunitid", bomEntry.get("entryunitid"));
                String qtyType = bomEntry.getString("entryqtytype");
                // A missing quantity type defaults to A, which calculateStandQty scales by the
                // order quantity; a use ratio of 100 becomes 1 once it is divided by 100 later.
                stockEntry.set("qtytype", qtyType == null ? "A" : qtyType);
                stockEntry.set("useratio", new BigDecimal(100));
                stockEntry.set("qtynumerator", bomEntry.getBigDecimal("entryqtynumerator"));
                stockEntry.set("qtydenominator", bomEntry.getBigDecimal("entryqtydenominator"));
                stockEntry.set("scraprate", bomEntry.getBigDecimal("entryscraprate"));
                stockEntry.set("fixscrap", bomEntry.getBigDecimal("entryfixscrap"));
                stockEntry.set("replacegroup", bomEntry.getInt("entryreplacegroup"));
                stockEntry.set("bomentryid", bomEntry.getLong("id"));
                stockEntry.set("demanddate", bizDate);
            }
            // With isCalQty true, the standard, demand and unissued quantities are recomputed for
            // every row of the list, including rows that were already there.
            MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(order, orderEntry, stock, true, false, null);
        }
    }

    private static boolean isValid(DynamicObject bomEntry, Date bizDate) {
        if (bizDate == null) {
            return true;
        }
        Date validDate = bomEntry.getDate("entryvaliddate");
        Date invalidDate = bomEntry.getDate("entryinvaliddate");
        // A row is valid from its valid date inclusive up to its invalid date exclusive. For
        // example, a row valid from day 1 to day 10 is used for a start on day 9 but not on day
        // 10.
        return (validDate == null || !validDate.after(bizDate)) && (invalidDate == null || invalidDate.after(bizDate));
    }

    /**
     * 设置父项分录：有父项物料（parentmaterial）的分录，pstockentryid 指向同一组件清单中该物料的分录
     *
     * @param stocks 组件清单
     */
    public static void setPStockEntryId(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockEntry : stockEntrys) {
                long parentMaterialId = stockEntry.getLong("parentmaterial");
                if (parentMaterialId == 0L) {
                    continue;
                }
                // The first other row carrying the parent material wins. Giving that row an id
                // when it has none keeps pstockentryid from pointing at 0.
                for (DynamicObject parentEntry : stockEntrys) {
                    if (parentEntry != stockEntry && parentEntry.getLong("materialid") == parentMaterialId) {
                        if (parentEntry.getLong("id") == 0L) {
                            parentEntry.set("id", DB.genLongId("t_pom_mftstockentry"));
                        }
                        stockEntry.set("pstockentryid", parentEntry.getLong("id"));
                        break;
                    }
                }
            }
        }
    }
}
