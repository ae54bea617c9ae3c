// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** The org's own base data (created by or assigned to it) and the shared ("5") base data. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId))
            .or(new QFilter("ctrlstrategy", "=", "5"));
    }

    /**
     * The base currency and exchange-rate table of an accounting org, from its accounting system
     * ("bd_accountingsys_base": baseacctorg, basecurrrency, exratetable).
     */
    public static Map<String, Long> getBaseAccountingInfo(Long accountingOrgId) {
        Map<String, Long> map = new HashMap<>();
        DynamicObject sys = BusinessDataServiceHelper.loadSingleFromCache("bd_accountingsys_base",
            new QFilter("baseacctorg", "=", accountingOrgId).toArray());
        if (sys != null) {
            map.put("baseCurrencyID", sys.getLong("basecurrrency"));
            map.put("exchangeRateTableID", sys.getLong("exratetable"));
        }
        return map;
    }

    /**
     * The conversion of a material's quantity from one unit to another (target qty = qty * numerator /
     * denominator), from its multi-unit rows ("bd_multimeasureunit": materialid, measureunitid, baseunit,
     * numerator, denominator; one measureunitid = numerator / denominator baseunit); null when none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
        if (srcUnitId.equals(desUnitId)) {
            conv.set("numerator", java.math.BigDecimal.ONE);
            conv.set("denominator", java.math.BigDecimal.ONE);
            return conv;
        }
        for (boolean toBase : new boolean[] {true, false}) {
            QFilter filter = new QFilter("materialid", "=", materialId)
                .and(new QFilter("measureunitid", "=", toBase ? srcUnitId : desUnitId))
                .and(new QFilter("baseunit", "=", toBase ? desUnitId : srcUnitId));
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache("bd_multimeasureunit", filter.toArray());
            if (row != null) {
                conv.set("numerator", row.getBigDecimal(toBase ? "numerator" : "denominator"));
                conv.set("denominator", row.getBigDecimal(toBase ? "denominator" : "numerator"));
                return conv;
            }
        }
        return null;
    }

    /**
     * The units a material's quantity may be entered in: its base unit and the units of its multi-unit
     * rows ("bd_multimeasureunit") of that conversion type.
     */
    public static java.util.List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType,
        Boolean isFloat) {
        java.util.List<Long> units = new java.util.ArrayList<>();
        units.add(baseUnitId);
        QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("converttype", "=", convertType));
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_multimeasureunit", "measureunitid", filter.toArray())) {
            units.add(row.getLong("measureunitid"));
        }
        return units;
    }
}
