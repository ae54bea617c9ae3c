package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 拆单task接口
 */
public interface IOrderSplitTask extends IOrderSplitCommon {

    /**
     * 后台批量保存计划分录信息
     *
     * @param updateBillList                    更新数据包
     * @param orderEntryIdsForUpdateEndWorkTime 更新的工单
     */
    void updateOrderBills(List<DynamicObject> updateBillList, Set<Long> orderEntryIdsForUpdateEndWorkTime);
}
