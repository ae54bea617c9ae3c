/*
 * Derives an entry's task status by comparing the sum of its completed qualified, unqualified and
 * scrap inbound quantities with the planned base quantity.
 */
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;

public class InitBillHelper {

    public static String getTaskStatus(DynamicObject entry) {
        // This default is kept when the sum is not positive and stays below baseqty. For example,
        // a sum of 0 against a plan of 100 returns "B", and a sum of 40 gives SOMEENDWORK.
        String taskStatus = "B";
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");//已完工合格入库数
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");//已完工不合格入库数
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");//已完工报废入库数
        BigDecimal baseqty = entry.getBigDecimal("baseqty");//主单位计划投产数
        BigDecimal sum = quainwaqty.add(unquainwaqty).add(scrinwaqty);//完工数
        if (sum.compareTo(BigDecimal.ZERO) > 0 && sum.compareTo(baseqty) < 0) {
            //已完工合格入库数   已完工不合格入库数   已完工报废入库数   之和大于0，并且小于主单位计划投产数，状态为部分完工
            taskStatus = ManuBillTaskStatusEnum.SOMEENDWORK.getValue();
        } else if (sum.compareTo(baseqty) >= 0) {
            // Reached whenever sum >= baseqty, for example 100 or 120 against a plan of 100. With
            // a baseqty of 0, even a zero sum lands here.
            taskStatus = ManuBillTaskStatusEnum.ENDWORK.getValue();
        }
        return taskStatus;
    }
}
