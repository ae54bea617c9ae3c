/*
 * Looks up, for a bill identifier, its counterpart of another kind within the same area, and hands
 * out the head and entry field lists that a stock change log records. The field sets are built
 * fresh on each call from the constant arrays, in array order.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 组件清单变更工具类
 */
public class StockChangeUtils {

    /** 单据类别：1 组件清单，2 组件清单变更单，3 组件清单变更日志；每行依次为生产、委外、工程生产 */
    private static final String[][] ENTITY_NAMES = new String[][]{
            {"pom_mftstock", "pom_xmftstock", "pom_xmfstockchangelog"},
            {"om_mftstock", "om_xmftstock", "om_xmfstockchangelog"},
            {"prop_mftstock", "prop_xmftstock", "prop_xmfstockchangelog"}};

    /** 变更日志记录的组件清单表头字段 */
    private static final String[] STOCK_FIELDS = new String[]{"billno", "org", "billstatus", "orderid", "orderentryid",
            "orderno", "productid", "bomid", "transactiontypeid", "qty", "baseqty"};

    /** 变更日志记录的组件清单分录字段 */
    private static final String[] STOCK_ENTRY_FIELDS = new String[]{"id", "seq", "rework", "materielmasterid", "materielinv",
            "materialid", "entryconfiguredcode", "materialunitid", "bomreversion", "batchno", "lot", "qtytype", "isstep",
            "useratio", "qtynumerator", "qtydenominator", "wastagerateformula", "fixscrap", "scraprate", "standqty",
            "demandqty", "actissueqty", "unissueqty", "pushapplybaseqty", "outqty", "useqty", "avbbaseqty",
            "reservebaseqty", "iscannegative", "childbomid", "childbomversion", "childauxpropertyid", "supplymode",
            "supplierid", "isstockallot", "supplyorgid", "warehouseid", "location", "outorgunitid", "outwarehouseid",
            "outlocation", "issuemode", "isbackflush", "backflushtime", "iskeypart", "overissuecontrl", "issinhighlimit",
            "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "childremarks", "setuplocation",
            "rejectedqty", "feedingqty", "allotqty", "scrapqty", "wipqty", "cansendqty", "workprocedureid", "isbomextend",
            "entrychangetype", "isbulkmaterial", "srcbillid", "srcbillentryid", "processseq", "workplanid", "replaceplan",
            "oprno", "priority", "ecostcenter", "parentmaterial", "workstation", "outsupplier", "isjumplevel",
            "promaterentryid", "sourcetype", "bomentryid", "machiningtype", "operationdesc", "oprworkcenter",
            "ismainreplace", "replacegroup"};

    /**
     * 同一领域中另一类别的单据标识
     *
     * @param srcType 传入单据的类别
     * @param targetType 要取的类别
     * @param entityName 传入单据标识
     * @return 同领域的目标类别单据标识，传入单据不在其中时原样返回
     */
    public static String getEntityName(int srcType, int targetType, String entityName) {
        // Kinds run from 1 to 3 and pick a column; e.g. (1, 3, "om_mftstock") matches the second
        // row and returns "om_xmfstockchangelog". A name found in no row, null included, comes
        // back unchanged. A srcType outside 1 to 3 throws ArrayIndexOutOfBoundsException at once,
        // while a bad targetType throws only when a row matches.
        for (String[] names : ENTITY_NAMES) {
            if (names[srcType - 1].equals(entityName)) {
                return names[targetType - 1];
            }
        }
        return entityName;
    }

    /**
     * 变更日志记录的组件清单表头字段
     *
     * @param logEntityName 变更日志单据标识
     */
    public static Set<String> getAllStockFields(String logEntityName) {
        // logEntityName is not read, so every log entity gets the same fields; the set is new on
        // each call, so callers may add or remove fields without changing the array.
        return new LinkedHashSet<>(Arrays.asList(STOCK_FIELDS));
    }

    /**
     * 变更日志记录的组件清单分录字段
     *
     * @param logEntityName 变更日志单据标识
     */
    public static Set<String> getAllStockEentryFields(String logEntityName) {
        // This also ignores its argument; the set keeps the array order, starting with id and seq.
        return new LinkedHashSet<>(Arrays.asList(STOCK_ENTRY_FIELDS));
    }
}
