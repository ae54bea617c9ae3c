package kd.bd.mpdm.business.mftorder.splitmodel;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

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

    /**
     * 初始化
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void initialize(Plugin plugin);

    /**
     * 注册监听事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void registerListener(Plugin plugin, EventObject e);

    /**
     * 数据绑定前事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeBindData(Plugin plugin, EventObject e);

    /**
     * 字段值修改事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChanged(Plugin plugin, PropertyChangedArgs e);

    /**
     * 操作执行前事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeDoOperation(Plugin plugin, BeforeDoOperationEventArgs e);

    /**
     * 操作执行后事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void afterDoOperation(Plugin plugin, AfterDoOperationEventArgs e);

    /**
     * 子页面关闭回调事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void closedCallBack(Plugin plugin, ClosedCallBackEvent closedCallBackEvent);

    /**
     * F7选择前事件
     */
    <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeF7Select(Plugin plugin, BeforeF7SelectEvent evt);
}
