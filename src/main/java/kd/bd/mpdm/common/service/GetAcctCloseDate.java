/*
 * Finds the latest cost close date for each accounting organization by scanning all its rows in
 * the cost closing records and keeping the maximum date.
 */
package kd.bd.mpdm.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计主体成本关账日期
 */
public class GetAcctCloseDate {

    /**
     * 查询会计主体最近的成本关账日期（成本关账记录 cal_closeaccount）
     *
     * @param acctOrgIds 会计主体ID集合
     * @return key：会计主体ID，value：最大的关账日期；未关账的会计主体不在其中
     */
    public static Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        Map<Long, Date> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (acctOrgIds == null || acctOrgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org.id", "in", acctOrgIds);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GetAcctCloseDate", "cal_closeaccount",
                "org.id orgid,closedate", filter.toArray(), null)) {
            for (Row row : dataSet) {
                Date closeDate = row.getDate("closedate");
                Long orgId = row.getLong("orgid");
                // Rows with a null date are skipped, and a later date replaces the stored one. For
                // example, rows for day 5 and then day 3 keep day 5.
                if (closeDate != null && (result.get(orgId) == null || closeDate.after(result.get(orgId)))) {
                    result.put(orgId, closeDate);
                }
            }
        }
        return result;
    }
}
