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
}
