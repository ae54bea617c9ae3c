// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// Answers from org relation data in the store: entity "bos_org_orgrelation", one object a relation,
// with fromorg and toorg (references to bos_org) and fromviewtype and toviewtype (the function views,
// such as "04" production, "05" inventory, "10" accounting). An org's company is its "company" reference.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    private static final String RELATION = "bos_org_orgrelation";

    /** The orgs of view fromViewType related to toOrgId in view toViewType. */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        return related("toorg", toOrgId, "fromorg", toViewType, fromViewType);
    }

    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType, boolean includeSelf) {
        return getFromOrgs(toViewType, toOrgId, fromViewType);
    }

    /** The orgs of view toViewType related to fromOrgId in view fromViewType. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId) {
        return related("fromorg", fromOrgId, "toorg", toViewType, fromViewType);
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId, boolean includeSelf) {
        return getAllToOrg(fromViewType, toViewType, fromOrgId);
    }

    /** Every org that takes part in a relation in that view. */
    public static List<Long> getAllOrg(String viewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rel : BusinessDataServiceHelper.load(RELATION, "id", null)) {
            for (String side : new String[] {"from", "to"}) {
                long id = rel.getLong(side + "org");
                if (viewType.equals(rel.getString(side + "viewtype")) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static List<Long> related(String knownSide, Long orgId, String wantedSide, String toViewType,
        String fromViewType) {
        QFilter filter = new QFilter(knownSide, "=", orgId == null ? 0L : orgId);
        if (toViewType != null && !toViewType.isEmpty()) {
            filter.and("toviewtype", "=", toViewType);
        }
        if (fromViewType != null && !fromViewType.isEmpty()) {
            filter.and("fromviewtype", "=", fromViewType);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rel : BusinessDataServiceHelper.load(RELATION, "id", filter.toArray())) {
            ids.add(rel.getLong(wantedSide));
        }
        return ids;
    }

    /** The company the org belongs to (id, number, name), or null. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeAdmin, boolean includeSelf) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }
}
