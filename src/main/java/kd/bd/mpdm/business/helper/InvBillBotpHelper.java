/*
 * Holds the lookups used when generating inventory bills. One method loads the first organization
 * that OrgUnitServiceHelper.getFromOrgs returns for a start org. Another fetches the base-currency
 * and exchange-rate-table map for an org's accounting company. A third loads inventory transaction
 * schemes by id. The methods share nothing but the logger.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 库存单据生单工具类
 */
public class InvBillBotpHelper {

    private static final Log logger = LogFactory.getLog(InvBillBotpHelper.class);

    /**
     * 根据orgID获取目标组织的主组织（或自己）
     *
     * @param orgId   开始组织
     * @param orgType 目标组织类型
     * @return 目标组织主体
     */
    public static DynamicObject getAccountByOrg(Long orgId, String orgType) {
        // A null id returns null at once. A null or empty result from getFromOrgs also leaves
        // account null, so callers must check for null.
        if (orgId == null) {
            return null;
        }
        //获取主组织
        List<Long> idList = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
        DynamicObject account = null;
        if (idList != null && !idList.isEmpty()) {
            // Only the first id is used when the lookup returns several organizations.
            account = BusinessDataServiceHelper.loadSingleFromCache(idList.get(0), "bos_org");
        }
        return account;
    }

    /**
     * 获取核算主体的本位币和汇率表
     *
     * @param orgId 组织id
     * @return 本位币和汇率表
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        //获取核算主体
        if (orgId != 0) {
            // Reached only for a non-zero orgId. A null orgId throws NullPointerException earlier,
            // when it is unboxed for the != 0 check.
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) {
                logger.info("通过接口获取需求组织的核算主体：" + mapOrg);
                //通过核算主体获取本位币和汇率表
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
                // The id is cast straight to Long above. A null or empty result from either lookup
                // falls through to the empty map below.
                if (map != null && map.size() != 0) {
                    logger.info("通过接口获取核算主体的本位币和汇率表：" + map);
                    return map;
                }
            }
        }
        // Every path that finds nothing returns an empty, mutable map rather than null, so callers
        // test with isEmpty.
        return new HashMap<>(16);
    }

    /**
     * 按id获取库存事务方案
     *
     * @param Ids 库存事务方案id集合
     * @return 库存事务方案
     */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> Ids) {
        // Ids go directly into an in filter on id, and the map from loadFromCache is returned
        // unchanged.
        QFilter filter = new QFilter("id", "in", Ids);
        return BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter[]{filter});
    }
}
