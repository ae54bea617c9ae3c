package kd.bd.mpdm.business.mftorder.splitmodel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * @Description: 界面拆单接口
 */
public interface IOrderSplitView extends IOrderSplitCommon {


    /**
     * 获取来源工单表格列表
     *
     * @return 来源工单表格列表
     */
    List<String> getMftOrderTableSetterFields();

    /**
     * 获取拆单单据表格列表
     *
     * @return 拆单单据表格列表
     */
    List<String> getsplitTableSetterFields();

    /**
     * 表格填充
     *
     * @param mftOrderSetter 来源工单TableValueSetter
     * @param splitSetter    拆单数据TableValueSetter
     * @param mftOrderBill  来源工单
     * @param mftOrderEntry 来源工单分录
     * @param splitBill     拆单单据
     * @param splitEntry    拆单单据分录
     * @param entryQtyMap   分组汇总数量
     */
    void fillTableFromRow(TableValueSetter mftOrderSetter, TableValueSetter splitSetter,
                          DynamicObject mftOrderBill, DynamicObject mftOrderEntry,
                          DynamicObject splitBill, DynamicObject splitEntry,
                          Map<Long, BigDecimal> entryQtyMap);

    /**
     * 获取来源订单入参
     *
     * @return 来源订单入参
     */
    String getMftOrderSelects();

    /**
     * 拆单分录校验
     *
     * @param omEntryQtyMap      拆单分录数据组装
     * @param mftOrderBill       制造订单
     * @param mftorderEntry      制造订单分录
     * @param selectAllEntry     拆单分录
     * @param operationresultMsg 校验操作
     * @return 校验结果
     */
    String checkOrderEntryQty(Map<Long, BigDecimal> omEntryQtyMap, DynamicObject mftOrderBill, DynamicObject mftorderEntry, DynamicObject selectAllEntry, String operationresultMsg);
}
