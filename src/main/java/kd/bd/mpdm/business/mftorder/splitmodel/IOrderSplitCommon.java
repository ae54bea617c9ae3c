package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 拆单公共接口
 */
public interface IOrderSplitCommon {

    /**
     * 获取拆单业务模型
     *
     * @return 拆单业务模型
     */
    SplitModel getSplitModel();

    /**
     * 取组织制造下工艺
     *
     * @param srcEntryIdInSplitEntrys 分录id
     * @return 工艺
     */
    DynamicObject[] getTechBillCol(Set<Long> srcEntryIdInSplitEntrys);

    /**
     * 取组织制造下库存
     *
     * @param srcEntryIdInSplitEntrys 分录id
     * @return 库存
     */
    DynamicObject[] getStockBillCol(Set<Long> srcEntryIdInSplitEntrys);
}
