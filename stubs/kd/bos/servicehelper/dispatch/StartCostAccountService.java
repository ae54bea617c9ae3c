// Stand-in for another application's micro-service (macc/cad StartCostAccountService), written
// from this project's calls: the call is recorded by DispatchServiceHelper. It answers from what is
// stored: an org's cost accounting start is a cad_startcostaccount object (org, begindate); each org
// asked that has one is answered with its earliest begin date ("orgId", "earliestBeginDate").
package kd.bos.servicehelper.dispatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostAccountService {

    public List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
        Map<Long, Date> earliest = new LinkedHashMap<>();
        for (DynamicObject start : QueryServiceHelper.query("cad_startcostaccount", "org.id org,begindate",
            new QFilter("org", "in", orgIds).and("begindate", "is not null", null).toArray())) {
            Date begin = start.getDate("begindate");
            earliest.merge(start.getLong("org"), begin, (a, b) -> a.before(b) ? a : b);
        }
        List<Map<String, Object>> infos = new ArrayList<>();
        earliest.forEach((orgId, date) -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("orgId", orgId);
            info.put("earliestBeginDate", date);
            infos.add(info);
        });
        return infos;
    }
}
