/*
 * Builds one unsaved change log object for one change-order entry. The log entity name is the
 * change order's entity name with "log" appended. Header fields are copied first from the change
 * order and then from the entry, leaving out seq. The source bill IDs, the change type and the
 * sequence are then set on the log.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.common.botp.EcoCommonHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单变更日志工具类
 */
public class XMftOrderChangeLogUtils {

    /**
     * 组装一条变更日志（pom_xmftorderlog / om_xmftorderlog），一条日志对应变更单的一行分录
     *
     * @param changeType 变更类型 A：新增 B：修改
     * @param xOrder 变更单（pom_xmftorder / om_xmftorder）
     * @param xOrderEntry 变更单分录
     * @param addSeqMap 新增分录的行号，key：源单编号，value：已分配的最大行号
     * @param bookDate 开工记账日期
     * @return 变更日志
     */
    public static DynamicObject makeUpXMftorderChangeLog(String changeType, DynamicObject xOrder, DynamicObject xOrderEntry,
                                                         Map<String, Integer> addSeqMap, Date bookDate) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(xOrder.getDataEntityType().getName() + "log");
        EcoCommonHelper.putHeadProperties(xOrder, log, null);
        EcoCommonHelper.putHeadProperties(xOrderEntry, log, Collections.singleton("seq"));
        String srcBillNo = xOrderEntry.getString("srcbillno");
        log.set("changetype", changeType);
        log.set("srcbillid", xOrderEntry.getLong("srcbillid"));
        log.set("srcbillentryid", xOrderEntry.getLong("srcbillentryid"));
        if ("A".equals(changeType)) {
            // 新增分录：行号接续源单已分配的最大行号
            log.set("srcbillentryseq", addSeqMap.merge(srcBillNo, 1, Integer::sum));
        } else {
            // Every change type other than "A" takes this branch and keeps the source entry's own
            // sequence.
            log.set("srcbillentryseq", xOrderEntry.getInt("srcbillentryseq"));
        }
        log.set("beginbookdate", DateUtils.getShortDate(bookDate));
        return log;
    }
}
