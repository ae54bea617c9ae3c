/*
 * Drives a form that splits manufacturing order entries into new orders. It holds a header grid of
 * chosen source entries and a split-detail grid whose rows each point back to a source entry by
 * id. Rows arrive through the order picker's "choose" callback or through custom parameters at
 * bind time, are built by getMftBillEntry, and countEntryQty rebuilds their totals. Quantity,
 * ratio and auxiliary-quantity edits are checked by recalTotalseparableqty: a first call previews
 * the new total and a second writes it. Handlers set the page-cache flag isIgnoreChangeListener to
 * "true" around their own model writes so propertyChanged skips them.
 */
package kd.bd.mpdm.business.ordersplit;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.mftorder.splitmodel.IOrderSplitView;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the split view contract for any form plugin that also listens to clicks, row clicks
 * and before-F7 events; every handler reads and writes through plugin.getView() and its model.
 * This abstract class leaves to its implementations or the interface the entity keys, the select
 * and table-setter field lists, the tech and stock bill lookups, fillTableFromRow,
 * checkOrderEntryQty and getSplitModel. One body of logic can therefore serve both order entities
 * that getReverseMfEntity switches between.
 */
public abstract class AbstractOrderSplit implements IOrderSplitView {
    private static final Log logger = LogFactory.getLog(AbstractOrderSplit.class);
    public static final String MASTERID = "masterid";

    /**
     * 功能说明: 初始化（供二开扩展）
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void initialize (Plugin plugin) {
        //子类根据情况实现
    }


    /**
     * 功能说明: 注册监听事件(供二开扩展)
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void registerListener (Plugin plugin, EventObject e) {
        //拆分明细表注册行点击
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        // Row clicks on the split grid and F7 opens on the fields registered below reach the
        // plugin's listeners. beforeF7Select here has a branch for each of these keys except
        // splitpurorg, which is registered but gets no filter or check from this class.
        entryGrid.addRowClickListener(plugin);
        //货位
        BasedataEdit otherLocation = (BasedataEdit)plugin.getView().getControl("location");
        otherLocation.addBeforeF7SelectListener(plugin);
        //仓库
        BasedataEdit otherwarehouse = (BasedataEdit)plugin.getView().getControl("warehouse");
        otherwarehouse.addBeforeF7SelectListener(plugin);
        //拆分生产车间
        BasedataEdit splitproducedept = (BasedataEdit)plugin.getView().getControl("splitproducedept");
        splitproducedept.addBeforeF7SelectListener(plugin);
        //入库组织
        BasedataEdit inwardept = (BasedataEdit)plugin.getView().getControl("inwardept");
        inwardept.addBeforeF7SelectListener(plugin);
        //主表注册生产车间
        BasedataEdit producedept = (BasedataEdit)plugin.getView().getControl("producedept");
        producedept.addBeforeF7SelectListener(plugin);
        BasedataEdit org = (BasedataEdit)plugin.getView().getControl("org");
        org.addBeforeF7SelectListener(plugin);
        BasedataEdit splitbiztype = (BasedataEdit)plugin.getView().getControl("splitbiztype");
        splitbiztype.addBeforeF7SelectListener(plugin);
        //交易类型
        BasedataEdit splittransactiontype = (BasedataEdit)plugin.getView().getControl("splittransactiontype");
        splittransactiontype.addBeforeF7SelectListener(plugin);
        BasedataEdit splitpurorg = (BasedataEdit)plugin.getView().getControl("splitpurorg");
        splitpurorg.addBeforeF7SelectListener(plugin);
        BasedataEdit splitsupplier = (BasedataEdit)plugin.getView().getControl("splitsupplier");
        splitsupplier.addBeforeF7SelectListener(plugin);

    }


    /**
     * 功能说明: 数据绑定前事件(供二开扩展)
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeBindData (Plugin plugin, EventObject e) {
        //处理从工单传入的参数
        String isFromMftOrder = (String)plugin.getView().getFormShowParameter().getCustomParam("isFromMftOrderBill");
        String billSelectRow = (String)plugin.getView().getFormShowParameter().getCustomParam("billSelectRowList");
        Object mainOrgId = plugin.getView().getFormShowParameter().getCustomParam("mainOrgId");
        // The order bill opens this form with isFromMftOrderBill set to "true". In that case
        // mainOrgId, when present, becomes the header organisation and the field is locked.
        // billSelectRowList is parsed as a JSON array of order entry ids, and their bills are
        // loaded into the grids.
        if (StringUtils.equals("true", isFromMftOrder)) {
            if (null != mainOrgId) {
                long orgId = Long.parseLong(mainOrgId.toString());
                plugin.getView().getModel().setValue("org", orgId);
                plugin.getView().setEnable(Boolean.FALSE, "org");
            }
            if (StringUtils.isNotBlank(billSelectRow)) {
                // The id list becomes a set, so an id listed twice yields one filter value. For
                // example, "[101,102,101]" gives {101,102}, and the "in" filter on
                // treeentryentity.id loads each bill that owns one of those entries.
                List<Long> billSelectList = JSONArray.parseArray(billSelectRow, Long.class);
                Set<Long> entryIds = new HashSet<Long>(billSelectList);
                List<QFilter> orderQf = new ArrayList<QFilter>(10);
                orderQf.add(new QFilter("treeentryentity.id", "in", entryIds));
                DynamicObject[] orderBillcol = BusinessDataServiceHelper.load(getSplitModel().getMforder(), getMftOrderSelects(), orderQf.toArray(new QFilter[orderQf.size()]));
                // 转移数量
                Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(entryIds);
                // getMftBillEntry fills both grids from the loaded bills and hands transferMap on
                // to fillTableFromRow. countEntryQty must run afterwards so the header totals
                // include the split rows just created.
                getMftBillEntry(plugin, orderBillcol, entryIds, transferMap);
                countEntryQty(plugin);
            }
        }

        //没有填写生产组织则根据当前用户默认一个【生产组织】
        if (null == plugin.getView().getModel().getValue("org")) {
            // When no organisation is set yet, the request context's org id is used, and 0 means
            // the context has none. The fallback clears the permission cache first so the lookup
            // is current, then takes the first organisation the user may use for this app, form
            // and permission item. If that list is empty, the field stays empty.
            RequestContext rc = RequestContext.get();
            long orgId = rc.getOrgId();
            if (0 != orgId) {
                plugin.getView().getModel().setValue("org", orgId);
            } else {
                PermissionServiceHelper.clearAllCache();
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String appId = ShowFormHelper.getBizAppId(plugin.getView().getFormShowParameter());
                String permItemId = "47150e89000000ac";
                // 获取有权限的组织
                List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pom_ordersplit", permItemId);
                if (allPermissionOrgs.size() > 0) {
                    plugin.getView().getModel().setValue("org", allPermissionOrgs.get(0));
                }
            }
        }

        // Rows whose source entry id is 0 are tied to no order entry, and they are removed from
        // both grids before display. needDeleteRows returns null rather than an empty array when
        // nothing matches, which is why each result is null-checked. clearPurOrg then blanks the
        // purchase org on rows of split type P.
        AbstractFormDataModel model = (AbstractFormDataModel)plugin.getView().getModel();
        Set<Long> srcEntryIds = new HashSet<Long>(16);
        srcEntryIds.add(0L);
        int[] seqArr = needDeleteRows(plugin, "treeentryentity", "mftorderentryid", srcEntryIds);
        if ((null != seqArr) && (seqArr.length > 0)) {
            model.deleteEntryRows("treeentryentity", seqArr);
        }
        int[] splitSeqArr = needDeleteRows(plugin, "spittreeentryentity", "splitmftorderentryid", srcEntryIds);
        if (null != splitSeqArr && splitSeqArr.length > 0) {
            model.deleteEntryRows("spittreeentryentity", splitSeqArr);
        }
        clearPurOrg(plugin);
    }

    /**
     * 功能说明: 字段值修改事件(供二开扩展)
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChanged (Plugin plugin, PropertyChangedArgs e) {
        // Nothing is handled while a handler has put "true" under isIgnoreChangeListener, so model
        // writes made inside the handlers below do not re-enter them. Each ChangeData in the set
        // is processed with its own row index. A field that fires for several rows at once is
        // therefore handled row by row.
        if (!"true".equals(plugin.getView().getPageCache().get("isIgnoreChangeListener"))) {
            String propertyName = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData cd : changeSet) {
                int rowIndex = cd.getRowIndex();
                switch (propertyName) {
                    //处理拆分明细信息

                    case "splitbilltype":
                        // A new bill type also resets the business type and transaction type
                        // through propertyChangeBillType.
                        propertyChangeBillType(plugin, cd);
                        break;
                    case "splittype":
                        // Split type decides where the bill type, business type, transaction type
                        // and purchase fields come from; see propertyChangeSplitType.
                        propertyChangeSplitType(plugin, cd);
                        break;
                    case "splitqty":
                        propertyChangeSplitqty(plugin, cd);
                        break;
                    case "splitratio":
                        //计算拆分数量
                        propertyChangeSplitratio(plugin, cd);
                        break;
                    case "splitauxptyqty":
                        propertyChangeSplitAuxptyqty(plugin, cd);
                        break;
                    case "splitplanbegintime":
                        //计算计划完工时间
                        calPlanEndTime(plugin, rowIndex);
                        break;
                    case "splitbatchmode":
                        propertyChangeSplitBatchMode(plugin, cd);
                        break;
                    //特殊属性
                    case "warehouse":
                        //仓库变更后清空货位
                        Object newValue = cd.getNewValue();
                        plugin.getView().getModel().setValue("warehouse", newValue, rowIndex);
                        // A location belongs to a warehouse, as the location F7 filter below
                        // shows, so a warehouse change writes the new warehouse and clears the
                        // row's location.
                        plugin.getView().getModel().setValue("location", null, rowIndex);
                        break;
                    case "splitbiztype":
                        // Picking a business type fills in its default transaction type through
                        // setDefaultTrans. Clearing the business type leaves the transaction type
                        // as it was.
                        DynamicObject bizType = (DynamicObject)plugin.getView().getModel().getValue("splitbiztype", rowIndex);
                        //根据业务类型设置默认交易类型
                        if (null != bizType) {
                            setDefaultTrans(plugin, bizType, rowIndex);
                        }
                        break;
                    case "org":
                        // Changing the header organisation empties both grids, because the picker
                        // filters order entries by this organisation and rows chosen under the old
                        // one no longer match.
                        plugin.getView().getModel().deleteEntryData("treeentryentity");
                        plugin.getView().getModel().deleteEntryData("spittreeentryentity");
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Dispatches on the operation key, which is compared ignoring case, so each key reaches at
     * most one handler. A handler cancels the operation through setCancel on the event when its
     * checks fail. splitdelete has no cancel path, and it adjusts totals before the platform
     * removes the selected rows.
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeDoOperation (Plugin plugin, BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate)e.getSource();
        String opKey = operate.getOperateKey();
        //筛选工单
        if (StringUtils.equalsIgnoreCase("choose", opKey)) {
            chooseMftorder(plugin, e);
        }
        //生成工单
        if (StringUtils.equalsIgnoreCase(opKey, "createorderbill")) {
            createOrderBill(plugin, e);
        }
        //明细复制
        if (StringUtils.equalsIgnoreCase(opKey, "splitcopy")) {
            opSplitCopy(plugin, e);
        }
        //明细删除
        if (StringUtils.equalsIgnoreCase(opKey, "splitdelete")) {
            opSplitDelete(plugin);
        }
        //批量拆分
        if (StringUtils.equalsIgnoreCase(opKey, "splitbatch")) {
            opSplitBatch(plugin, e);
        }
    }

    /**
     * Runs after the platform has carried out the operation. Order deletion removes the related
     * rows, a row copy is checked, a successful order generation opens the progress form, and a
     * batch split opens its dialog.
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void afterDoOperation (Plugin plugin, AfterDoOperationEventArgs e) {
        FormOperate operate = (FormOperate)e.getSource();
        String key = e.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, "orderdelete")) {
            //主表删除
            opOrderDelete(plugin);
        }
        //明细复制
        if (StringUtils.equalsIgnoreCase(key, "splitcopy")) {
            EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
            // opSplitCopy allows a single selected row only, and the row at the first selected
            // index is checked here. With showTipFlag and calBasQtyFlag both true,
            // recalTotalseparableqty adds this row's quantity to the source total. It returns -1
            // when a limit would be broken. In that case the row's quantity, ratio and auxiliary
            // quantity are cleared with the ignore flag set, so propertyChanged does not recheck
            // the cleared values.
            int index = entryGrid.getSelectRows()[0];
            DynamicObject entryRowEntity = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
            BigDecimal splitqty = entryRowEntity.getBigDecimal("splitqty");
            BigDecimal totalseparableqty = recalTotalseparableqty(plugin, index, splitqty, true, true);
            if (totalseparableqty.compareTo(BigDecimal.ZERO) < 0) {
                plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
                plugin.getView().getModel().setValue("splitqty", null, index);
                plugin.getView().getModel().setValue("splitratio", null, index);
                plugin.getView().getModel().setValue("splitauxptyqty", null, index);
                plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
            }
        }

        if (StringUtils.equalsIgnoreCase(key, "createorderbill")) {
            // The progress form opens only when the createorderbill operation reports success; a
            // failed run leaves the grids untouched.
            boolean isSuccess = e.getOperationResult().isSuccess();
            if (isSuccess) {
                createOrderBillAfterOpt(plugin, operate);
            }
        }
        if (StringUtils.equalsIgnoreCase(key, "splitbatch")) {
            afterSplitBatch(plugin);
        }
    }

    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void closedCallBack (Plugin plugin, ClosedCallBackEvent closedCallBackEvent) {
        // The action id tells which child form closed: "choose" is the order picker,
        // "progressbarap" the generation progress form and "batchSplit" the batch split dialog.
        String actionKey = closedCallBackEvent.getActionId();
        if ("choose".equals(actionKey)) {

            // The picker returns list rows, and their entry primary keys are collected as order
            // entry ids, skipping rows without one. A null or empty result adds nothing, but
            // clearPurOrg still runs at the end of this branch.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                Set<Long> mftorderEntryIds = new HashSet<Long>(16);
                for (ListSelectedRow listSelectedRow : rows) {
                    Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
                    if (null != pkValue) {
                        mftorderEntryIds.add(Long.parseLong(pkValue.toString()));
                    }
                }
                StringBuilder sb = new StringBuilder();
                //已下推工序计划的工单分录
                Set<Long> mftentryPkvalues = OrderSplitValidateService.queryPushedManftechMftentryPkvalus(getSplitModel().getMforder(), mftorderEntryIds);
                //已存在未审核的工单变更单
                Set<Long> orderEntryIdsInUnAuditXmftorderBill = OrderSplitValidateService.queryUnAuditXmftorderBill(
                    new ArrayList<Long>(mftorderEntryIds), getSplitModel().getXmftOrderEntity());
                //已存在未审核的组件清单变更单
                Set<Long> orderEntryIdsInUnAuditXmftstockBill = OrderSplitValidateService.queryUnAuditXmftstockBill(
                    new ArrayList<Long>(mftorderEntryIds), getSplitModel().getXmftStockEntity());
                Map<Long, Map<String, Object>> orderEntryInfoMap = new HashMap<>(16);
                //获取参加分录seq等信息
                String selectFields = "treeentryentity.seq,treeentryentity.id";
                QFilter qFilter = new QFilter("treeentryentity.id", "in", mftorderEntryIds);
                //查单据体数据
                DataSet ds = QueryServiceHelper.queryDataSet("split_choose_queryorderinfo", getSplitModel().getMforder(), selectFields, new QFilter[] {qFilter}, null);
                try {
                    for (Row row : ds) {
                        Map<String, Object> temp = new HashMap<>(16);
                        temp.put("seq", row.getInteger("treeentryentity.seq"));
                        orderEntryInfoMap.put(row.getLong("treeentryentity.id"), temp);
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                // For each flagged id the picker rows are scanned for the same entry to get its
                // bill number and seq. When no row matches, the message shows an empty bill number
                // and seq 0.
                for (long mftentryPkvalue : mftentryPkvalues) {
                    String billNo = "";
                    int seq = 0;
                    //获取单据编号和seq
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            Map<String, Object> temp = orderEntryInfoMap.get(entryIdInRow);
                            if (null != temp) {
                                seq = (Integer)temp.get("seq");
                            }

                        }
                    }
                    sb.append(
                        String.format(
                            ResManager.loadKDString("%1$s：第%2$s行分录拆分工单处理选单失败，须满足条件：工序状态为“创建”、“计划”、“计划确认”、“下达”或者“开工”且工序未作废。",
                                "AbstractOrderSplit_22", "bd-mpdm-business", new Object[0]),
                            billNo, seq));
                }
                //已存在未审核的工单变更单
                for (long mftentryPkvalue : orderEntryIdsInUnAuditXmftorderBill) {
                    String billNo = "";
                    int seq = 0;
                    //获取单据编号和seq
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            seq = listSelectedRow.getRowKey() + 1;
                        }
                    }
                    sb.append(
                        String.format(
                            ResManager.loadKDString("%1$s：第%2$s行分录拆分工单处理选单失败，原因：存在未审核的工单变更单。",
                                "AbstractOrderSplit_5", "bd-mpdm-business", new Object[0]),
                            billNo, seq));
                }

                //已存在未审核的组件清单变更单
                for (long mftentryPkvalue : orderEntryIdsInUnAuditXmftstockBill) {
                    String billNo = "";
                    int seq = 0;
                    //获取单据编号和seq
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            seq = listSelectedRow.getRowKey() + 1;
                        }
                    }
                    sb.append(
                        String.format(
                            ResManager.loadKDString("%1$s：第%2$s行分录拆分工单处理选单失败，原因：存在未审核的组件清单变更单。",
                                "AbstractOrderSplit_37", "bd-mpdm-business", new Object[0]),
                            billNo, seq));
                }

                List<QFilter> orderQf = new ArrayList<QFilter>(8);
                orderQf.add(new QFilter("treeentryentity.id", "in", mftorderEntryIds));
                // Bills are loaded with all their entries, but only the chosen entries are
                // checked. checkOrderEntryQty tests each one for over-splitting, using its
                // transfer quantity and its matched operation plan bill, with the localized name
                // of the choose action for the message. A non-blank result is prefixed with the
                // bill number.
                DynamicObject[] orderBillcol = BusinessDataServiceHelper.load(getSplitModel().getMforder(), getMftOrderSelects(), orderQf.toArray(new QFilter[orderQf.size()]));
                // 转移数量
                Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(mftorderEntryIds);
                //工序计划单据
                DynamicObject[] techBillcol = getTechBillCol(mftorderEntryIds);
                for (DynamicObject orderBill : orderBillcol) {
                    DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject orderEntry : orderEntrys) {
                        if (null == orderEntry) {
                            continue;
                        }
                        long orderEntryId = orderEntry.getLong("id");
                        if (mftorderEntryIds.contains(orderEntryId)) {
                            DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, orderEntryId);
                            String opName = ResManager.loadKDString("选单", "AbstractOrderSplit_32", "bd-mpdm-business", new Object[0]);
                            //校验本次选单是否超拆分
                            String checkOrderEntryQty = checkOrderEntryQty(transferMap, orderBill, orderEntry, techBill, opName);
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(checkOrderEntryQty)) {
                                String info = orderBill.getString("billno") + checkOrderEntryQty;
                                sb.append(info);
                            }
                        }
                    }
                }
                // Any collected message rejects the whole selection: the error is shown and no
                // rows are added. The return also skips the clearPurOrg call at the end of this
                // branch.
                if (StringUtils.isNotBlank(sb)) {
                    plugin.getView().showErrorNotification(sb.toString());
                    return;
                }
                getMftBillEntry(plugin, orderBillcol, mftorderEntryIds, transferMap);
                countEntryQty(plugin);
            }
            //清空采购组织
            clearPurOrg(plugin);
        }
        if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            // The results step runs only when nothing is stored under "opexception" in the page
            // cache. Otherwise no result form opens and no rows are locked or removed.
            String opexception = plugin.getView().getPageCache().get("opexception");
            if (StringUtils.isBlank(opexception)) {
                //拆分结果窗口
                Map<String, Object> para = new HashMap<>(16);
                para.put("formId", getSplitModel().getSplitResFormId());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                List<Integer> deleteRowSeqs = new ArrayList<>(10);
                List<String> logKeyList = new ArrayList<>(10);
                EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject entry = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]);
                    //拆单结果，有可能存在也没有，不处理
                    String key = "SOR:" + entry.getString("splitmftorderentryid") + "@seq:" + entry.getInt("seq");
                    String splitResult = plugin.getView().getPageCache().get(key);
                    //生成成功的行锁定
                    if (StringUtils.isNotBlank(splitResult) && splitResult
                        .indexOf(ResManager.loadKDString("生成成功", "AbstractOrderSplit_6", "bd-mpdm-business", new Object[0])) != -1) {
                        int[] index = new int[] {selectRows[i]};
                        entryGrid.setRowLock(true, index);
                        //生成成功之后更新本次拆分数量,清空拆分明细
                        recalOrderEntry(plugin, entry);
                        deleteRowSeqs.add((entry.getInt("seq") - 1));
                    }
                    logKeyList.add(key);
                }
                showParameter.getCustomParams().put("logKeyList", SerializationUtils.toJsonString(logKeyList));
                // The log keys travel to the result form as a JSON string parameter. The generated
                // rows are deleted by the queued indices only after the form has been shown.
                plugin.getView().showForm(showParameter);
                //清空成功的分录
                plugin.getView().getModel().deleteEntryRows("spittreeentryentity", deleteRowSeqs.stream().mapToInt(i -> i).toArray());
            }
        }
        if (StringUtils.equalsIgnoreCase("batchSplit", actionKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The dialog returns a map with splitnumber, isaverage, splitorderseq, splitqty,
                // splitunit and splitauxptyunit. The casts below expect all of them except
                // splitauxptyunit to be present and of these types.
                Map<String, Object> map = (Map<String, Object>)returnData;
                logger.info("批量拆分返回的returndata：：：：：" + map);
                int splitNumber = (int)map.get("splitnumber");
                Boolean isAverage = (Boolean)map.get("isaverage");
                DynamicObject splitOrderSeq = (DynamicObject)map.get("splitorderseq");
                BigDecimal splitQty = (BigDecimal)map.get("splitqty");
                DynamicObject splitUnit = (DynamicObject)map.get("splitunit");
                DynamicObject splitAuxptyUnit = (DynamicObject)map.get("splitauxptyunit");
                // The share per row is splitQty divided by splitNumber at the split unit's
                // precision and rounding. v is how many whole shares fit into splitQty, and
                // subtract is what is left for the first row after the other splitNumber-1 rows
                // take one share each. Example: 10 into 3 at precision 0 with a share of 3 gives v
                // = 3 and subtract = 10 - 3*2 = 4, so the rows get 4, 3 and 3.
                BigDecimal bigDecimal =
                    splitQty.divide(new BigDecimal(splitNumber), splitUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(splitUnit.getString("precisionaccount")));
                EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
                //计算被拆数量是生成的几倍
                int v = (int)(splitQty.doubleValue() / bigDecimal.doubleValue());
                BigDecimal subtract = splitQty.subtract((bigDecimal.multiply(new BigDecimal(splitNumber - 1))));
                //生成多余行
                for (int i = 0; i < splitNumber - 1; i++) {
                    // The selected row is copied splitNumber-1 times. Together with the original,
                    // that order line then has at least splitNumber split rows.
                    plugin.getView().getModel().copyEntryRow("spittreeentryentity", entryGrid.getSelectRows(), false);
                }
                //赋值
                int entryRowCount = plugin.getView().getModel().getEntryRowCount("spittreeentryentity");
                // Every split row whose splitorderseq equals the returned one gets quantity zero
                // and no auxiliary unit before the new quantities are written. This includes rows
                // that existed before the copy, not only the new ones.
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject orderSeq = (DynamicObject)plugin.getView().getModel().getValue("splitorderseq", i);
                    if (Objects.equals(splitOrderSeq.getPkValue(), orderSeq.getPkValue())) {
                        plugin.getView().getModel().setValue("splitqty", BigDecimal.ZERO, i);
                        plugin.getView().getModel().setValue("splitauxptyunit", null, i);
                    }
                }
                long srcEntryId =
                    (long)plugin.getView().getModel().getValue("splitmftorderentryid", entryGrid.getSelectRows()[0]);
                // The source order entry's total ratio, total base quantity and total quantity are
                // set to zero at its zero-based header index before the new quantities are
                // assigned.
                DynamicObject orderEntry = matchOrderEntryBySrcEntryId(plugin, srcEntryId);
                if (orderEntry != null) {
                    int orderEntryIndex = orderEntry.getInt("seq") - 1;
                    plugin.getView().getModel().setValue("totalseparableratio", BigDecimal.ZERO, orderEntryIndex);
                    plugin.getView().getModel().setValue("totalseparablebaseqty", BigDecimal.ZERO, orderEntryIndex);
                    plugin.getView().getModel().setValue("totalseparableqty", BigDecimal.ZERO, orderEntryIndex);
                }
                // j counts the matching rows in grid order. In average mode the first row gets
                // subtract when it is positive and the share otherwise, and rows 1 to v-1 get the
                // share. Without averaging only the first matching row gets the whole splitQty and
                // the rest keep zero. An auxiliary unit from the dialog is set on every matching
                // row.
                int j = 0;
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject orderSeq = (DynamicObject)plugin.getView().getModel().getValue("splitorderseq", i);
                    if (Objects.equals(splitOrderSeq.getPkValue(), orderSeq.getPkValue())) {
                        if (splitAuxptyUnit != null) {
                            plugin.getView().getModel().setValue("splitauxptyunit", splitAuxptyUnit, i);
                        }
                        //检验是否均分
                        if (isAverage) {
                            //当第一个的时候
                            if (j == 0) {
                                //余数不大于0时取均分数量
                                if (BigDecimal.ZERO.compareTo(subtract) >= 0) {
                                    plugin.getView().getModel().setValue("splitqty", bigDecimal, i);
                                } else {
                                    plugin.getView().getModel().setValue("splitqty", subtract, i);
                                }
                            }
                            if (j > 0 && j < v) {
                                plugin.getView().getModel().setValue("splitqty", bigDecimal, i);
                            }
                        } else {
                            if (j == 0) {
                                plugin.getView().getModel().setValue("splitqty", splitQty, i);
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Adds list filters or cancels the F7, depending on the field key. The two workshop fields and
     * org are handled whatever the selection. The other branches return early when no split row is
     * selected, and otherwise they read values from the event's row.
     */
    @Override
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeF7Select (Plugin plugin, BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if ("producedept".equals(source) || "splitproducedept".equals(source)) {
            DynamicObject org = (DynamicObject)plugin.getView().getModel().getValue("org");
            if (null == org) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织。", "AbstractOrderSplit_40", "bd-mpdm-business", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            Long orgId = org.getLong("id");
            //获取所有生产组织的车间
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            //车间设置status=C
            DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[] {qFilter});
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<Long>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            } else {
                //找下级组织启用了生产组织的
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
                }
            }
            //包括下级
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }
        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // The organisation list includes sub-orgs; no other filter is added for org.
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }

        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        //当前选中行
        int rowIndex = evt.getRow();
        //目标下货位
        if ("location".equals(source)) {
            // Allowed locations are those listed in the entry rows of the row's warehouse, read
            // after loading the full warehouse record. With no warehouse the list is empty, and
            // the "in" filter gets an empty list.
            List<Object> locationList = new ArrayList<Object>(10);
            //获取仓库实体的货位字段

            DynamicObject warehouse = (DynamicObject)plugin.getView().getModel().getValue("warehouse", rowIndex);
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    DynamicObject location = (DynamicObject)obj.get("location");
                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            //基础资料
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if ("warehouse".equals(source)) {
            DynamicObject org = (DynamicObject)plugin.getView().getModel().getValue("inwardept", rowIndex);
            // Warehouses depend on the row's inbound organisation, so the F7 is cancelled with a
            // tip until one is entered.
            if (org == null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。", "AbstractOrderSplit_13", "bd-mpdm-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //汇总该组织下的所有仓库
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<Long>(10);
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }

        }
        if ("inwardept".equals(source)) {
            DynamicObject mftmaterial = (DynamicObject)plugin.getView().getModel().getValue("splitproduct", rowIndex);
            // The product must be entered first, and a pk value of "0" counts as not entered. The
            // list includes sub-orgs. When the row has a split organisation, it is narrowed by
            // getInwareOrgFilter, and an empty result adds no filter.
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先录入物料", "AbstractOrderSplit_14", "bd-mpdm-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            //按库存组织过滤
            DynamicObject org = (DynamicObject)plugin.getView().getModel().getValue("splitorg", rowIndex);
            if (org != null) {
                List<Long> inwareOrgFilter = getInwareOrgFilter((Long)org.getPkValue());
                if (!inwareOrgFilter.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
                }
            }
        }
        if ("splitbiztype".equals(source)) {
            DynamicObject splitbilltype = (DynamicObject)plugin.getView().getModel().getValue("splitbilltype", rowIndex);
            if (splitbilltype == null || "0".equals(splitbilltype.getPkValue().toString())) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先录入“单据类型”。", "AbstractOrderSplit_34", "bd-mpdm-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            //获取拆分的业务类型
            List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(getReverseMfEntity(), splitbilltype.getLong("id"), "bd_billtypeparameter");
            QFilter idfilter = new QFilter("id", "in", bizTypeIds);
            listShowParameter.getListFilterParameter().getQFilters().add(idfilter);
        }
        if ("splittransactiontype".equals(source)) {
            DynamicObject bizType = (DynamicObject)plugin.getView().getModel().getValue("splitbiztype", rowIndex);
            if (null == bizType || "0".equals(bizType.getPkValue().toString())) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先录入“业务类型”。", "AbstractOrderSplit_35", "bd-mpdm-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Transaction types are limited to records whose transactiontype equals the row's
            // business type, with sub-orgs included and a single pick.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype", "=", bizType.getPkValue()));
            //包括下级
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if ("splitsupplier".equals(source)) {
            DynamicObject splitpurorg = (DynamicObject)plugin.getView().getModel().getValue("splitpurorg", rowIndex);
            // A supplier can be picked only once the row has a purchase organisation; no further
            // filter is added.
            if (splitpurorg == null || "0".equals(splitpurorg.getPkValue().toString())) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先录入“采购组织”。", "AbstractOrderSplit_36", "bd-mpdm-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }


    //设置默认交易类型

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void setDefaultTrans (Plugin plugin, DynamicObject bizType, int rowIndex) {
        // Loads the transaction records for the business type that have status C and enable 1. The
        // first one with isfault true is picked. If none has it, the last entry iterated is used,
        // in the map's own order. An empty map leaves trans null, which clears the field.
        QFilter transactiontypeFilter = new QFilter("transactiontype", "=", bizType.getPkValue());
        transactiontypeFilter.and(new QFilter("status", "=", "C"));
        transactiontypeFilter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", "number,name,isfault", new QFilter[] {transactiontypeFilter});
        if (null != load) {
            DynamicObject trans = null;
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans && trans.getBoolean("isfault")) {
                    break;
                }
            }
            plugin.getView().getModel().setValue("splittransactiontype", trans, rowIndex);
            return;
        }
    }

    /**
     * The header organisation is dereferenced without a check, so it must be set before this runs.
     * A row with no product returns without changes.
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void calPlanEndTime (Plugin plugin, int rowindex) {
        DynamicObject org = (DynamicObject)plugin.getView().getModel().getValue("org");
        Long orgId = org.getLong("id");
        DynamicObject mftmaterial = (DynamicObject)plugin.getView().getModel().getValue("splitproduct", rowindex);
        if (mftmaterial == null) {
            return;
        }
        //计划开始时间，未填写时取当前时间
        Date value = (Date)plugin.getView().getModel().getValue("splitplanbegintime", rowindex);
        // A missing begin time falls back to the current time for the calculation, without being
        // written back to the row.
        Date begindate = value == null ? new Date() : value;
        //取物料计划信息
        Date planEndDate = null;
        DynamicObject planInfo = getMaterialPlanInfo(plugin, rowindex);
        if (planInfo != null) {
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime"); //固定提前期
            int changeleadtime = planInfo.getInt("changeleadtime"); //可变提前期-天
            int changebatch = planInfo.getInt("changebatch"); //可变提前期-批量：
            // Lead time type A adds the fixed lead time as working days from the begin date, using
            // the organisation's calendar. Type B scales the variable lead time by quantity: days
            // = ceil(qty × changeleadtime / changebatch). For example, qty 230 with 2 days per
            // batch of 100 gives 460/100 = 4.6, so 5 working days. Type B with no quantity or a
            // zero batch, or any other type, leaves the end time as it is.
            if ("A".equals(leadtimetype)) {
                Date endDate = CalendarUtils.getToWorkDateToDate(fixedleadtime, begindate, orgId);
                planEndDate = endDate;
            } else if ("B".equals(leadtimetype)) {
                BigDecimal qty = (BigDecimal)plugin.getView().getModel().getValue("splitqty", rowindex);
                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                if (null != qty && null != decChangebatch && null != decChangeleadtime && changebatch != 0) {
                    //按照向上取整，提前期-批量再取天
                    BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, RoundingMode.UP);
                    int preDays = preTime.setScale(0, RoundingMode.UP).intValue();
                    Date endDate = CalendarUtils.getToWorkDateToDate(preDays, begindate, orgId);
                    planEndDate = endDate;
                }
            }
        } else { // 如未维护物料计划，则默认提前期为0
            // Without a plan record for the product, the end time equals the begin time.
            planEndDate = begindate;
        }
        if (planEndDate != null) {
            plugin.getView().getModel().setValue("splitplanendtime", planEndDate, rowindex);
        }
    }


    /**
     * Looks up, from cache, the plan record whose masterid is the row's product, among plan base
     * data visible to the header organisation. The organisation must not be null. Returns null
     * when there is no product or no record.
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> DynamicObject getMaterialPlanInfo (Plugin plugin, int rowindex) {
        DynamicObject bdmaterial = (DynamicObject)plugin.getView().getModel().getValue("splitproduct", rowindex);
        if (bdmaterial != null) {

            DynamicObject mftorg = (DynamicObject)plugin.getView().getModel().getValue("org");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", mftorg.getLong("id"));
            qFilter.and(new QFilter("masterid", "=", bdmaterial.getLong("id")));
            DynamicObject planInfo = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan",
                "yield,leadtimetype,fixedleadtime,changeleadtime,preprocessingtime,postprocessingtime,changebatch", new QFilter[] {qFilter});
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * Derives the split quantity from the new ratio and checks it against the source entry. On
     * success it writes base and auxiliary quantities and the source totals. On failure it
     * restores the old quantity and ratio. The ignore flag stays "true" for the whole handler and
     * is reset on every exit path.
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeSplitratio (Plugin plugin, ChangeData cd) {
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        BigDecimal newValue = (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal)cd.getOldValue();
        long srcEntryIdInSplitEntry = ((long)plugin.getView().getModel().getValue("splitmftorderentryid", index));
        if (0 != srcEntryIdInSplitEntry) {
            DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(plugin, srcEntryIdInSplitEntry);
            boolean valFlag = true;
            // Without a split unit, precision 2 and precision account 1 are used for rounding.
            int precision = 2;
            String precisionaccount = "1";
            DynamicObject unit = (DynamicObject)plugin.getView().getModel().getValue("splitunit", index);
            if (null != unit) {
                precision = unit.getInt("precision");
                precisionaccount = unit.getString("precisionaccount");
            }

            // 如果拆分比例发生了变更,对应需对拆分数量进行反算
            if (null == mftorderEntry) {
                plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            BigDecimal qty = mftorderEntry.getBigDecimal("qty");
            // splitqty = ratio × production qty / 100 at the unit's precision, and a cleared ratio
            // counts as zero. For example, ratio 25 on qty 120 at precision 2 gives 30.00. The
            // value is written before the checks so it can be rolled back to splitqtyOld.
            BigDecimal splitqty =
                (newValue == null ? BigDecimal.ZERO : newValue).multiply(qty).divide(new BigDecimal(100), precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionaccount)));
            BigDecimal splitqtyOld = (BigDecimal)plugin.getView().getModel().getValue("splitqty", index);
            plugin.getView().getModel().setValue("splitqty", splitqty, index);

            DynamicObject material = (DynamicObject)plugin.getView().getModel().getValue("splitproduct", index);
            DynamicObject splitbaseunit = (DynamicObject)plugin.getView().getModel().getValue("splitbaseunit", index);
            BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, splitqty, splitbaseunit);

            //如果拆分数量和被拆分方的总拆分数量相等之后需要判断是否允许【全部拆分】
            String mforderName = getSplitModel().getMforderName();
            BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
            BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
            // This first call only previews the source total with the change (new minus old
            // quantity) and writes nothing. The call with calBasQtyFlag true further down commits
            // it once the checks pass.
            BigDecimal totalseparableqty = recalTotalseparableqty(plugin, index, splitqty.subtract(splitqtyOld), false, false);
            // With a positive separable quantity, the total may not exceed it, and reaching
            // exactly the production quantity is allowed only if inbound base quantity or reported
            // quantity is positive. Without one, the total must stay below the production
            // quantity. Example: qty 100, separable 80, previous total 60, and this row adds 30;
            // 90 > 80, so the old values are restored.
            if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {

                if (totalseparableqty.compareTo(aseparableqty) > 0) {
                    plugin.getView().showTipNotification(String.format(ResManager
                        .loadKDString("%1$s表体第%2$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分比例。", "AbstractOrderSplit_15", "bd-mpdm-business", new Object[0]), mforderName,
                        mftorderEntry.getString("seq")));
                    //比例回写之前的
                    plugin.getView().getModel().setValue("splitqty", splitqtyOld, index);
                    plugin.getView().getModel().setValue("splitratio", oldValue, index);
                    valFlag = false;
                }
                //判断比例等于100的情况
                if (totalseparableqty.compareTo(orderqty) == 0) {
                    BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                    BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(ResManager.loadKDString("%1$s表体第%2$s行不允许全部拆分，请修改拆分比例。", "AbstractOrderSplit_30",
                            "bd-mpdm-business", new Object[0]), mforderName, mftorderEntry.getString("seq"));
                        plugin.getView().showTipNotification(errorInfo);
                        //比例回写之前的
                        plugin.getView().getModel().setValue("splitqty", splitqtyOld, index);
                        plugin.getView().getModel().setValue("splitratio", oldValue, index);
                        valFlag = false;
                    }
                }
            } else {
                if (totalseparableqty.compareTo(qty) >= 0) {
                    plugin.getView().showTipNotification(String.format(ResManager
                        .loadKDString("%1$s表体第%2$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分比例。", "AbstractOrderSplit_16", "bd-mpdm-business", new Object[0]),
                        mforderName, mftorderEntry.getString("seq")));
                    //比例回写之前的
                    plugin.getView().getModel().setValue("splitqty", oldValue, index);
                    plugin.getView().getModel().setValue("splitqty", splitqtyOld, index);
                    plugin.getView().getModel().setValue("splitratio", oldValue, index);
                    valFlag = false;
                }
            }
            if (valFlag) {
                plugin.getView().getModel().setValue("splitbaseqty", splitbaseqty, index);
                recalTotalseparableqty(plugin, index, splitqty.subtract(splitqtyOld), false, true);
                DynamicObject entry = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
                DynamicObject auxptyUnit = (DynamicObject)plugin.getView().getModel().getValue("splitauxptyunit", index);
                // The auxiliary quantity is recalculated from the new base quantity and written
                // only when the helper returns a value.
                BigDecimal splitauxptyqty =
                    AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyunit");
                if (null != splitauxptyqty) {
                    plugin.getView().getModel().setValue("splitauxptyqty", splitauxptyqty, index);
                }
            }
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 功能说明: 数据批量拆分模式变更事件(可二开继承)
     */
    protected  <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeSplitBatchMode (Plugin plugin, ChangeData cd) {
        // Mode A copies the source entry's batch number onto the row, or writes an empty string
        // when no header row matches. Any other mode clears the batch number. Rows with source id
        // 0 are not changed in mode A.
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        String newValue = (String)cd.getNewValue();
        if (StringUtils.equals("A", newValue)) {
            long srcEntryIdInSplitEntry = ((long)plugin.getView().getModel().getValue("splitmftorderentryid", index));
            if (0 != srcEntryIdInSplitEntry) {
                DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(plugin, srcEntryIdInSplitEntry);
                plugin.getView().getModel().setValue("splitbatchno", null == mftorderEntry ? "" : mftorderEntry.getString("batchno"), index);
            }
        } else {
            plugin.getView().getModel().setValue("splitbatchno", "", index);
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
    }

    protected  <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeSplitqty (Plugin plugin, ChangeData cd) {
        // The flag is checked here as well, so the handler also respects it when it is called from
        // somewhere other than propertyChanged.
        if ("true".equals(plugin.getView().getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        // A cleared quantity counts as zero and so does a null old value, so the difference handed
        // to recalTotalseparableqty is always new minus old. For example, clearing a row that held
        // 30 gives -30.
        BigDecimal newValue = cd.getNewValue() == null ? BigDecimal.ZERO : (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal)cd.getOldValue();
        Long srcEntryIdInSplitEntry = ((Long)plugin.getView().getModel().getValue("splitmftorderentryid", index));
        // Rows with no source entry get no checks, no ratio and no end-time recalculation.
        if (0L == srcEntryIdInSplitEntry.longValue()) {
            plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        DynamicObjectCollection mftorderEntryDynCol = plugin.getView().getModel().getEntryEntity("treeentryentity");
        // Only the first header row with the same source id is processed; the break at the end of
        // the body ends the loop.
        for (DynamicObject mftorderEntry : mftorderEntryDynCol) {
            Long srcEntryId = mftorderEntry.getLong("mftorderentryid");
            if (!srcEntryIdInSplitEntry.equals(srcEntryId)) {
                continue;
            }
            boolean valFlag = true;
            BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
            BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
            BigDecimal totalseparableqty = recalTotalseparableqty(plugin, index, (newValue.subtract((oldValue == null ? BigDecimal.ZERO : oldValue))), false, false);
            BigDecimal qty = mftorderEntry.getBigDecimal("qty");
            //根据拆分数量计算拆分比例
            BigDecimal splitratio = newValue.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);

            DynamicObject material = ((DynamicObject)plugin.getView().getModel().getValue("splitproduct", index));
            DynamicObject unit = ((DynamicObject)plugin.getView().getModel().getValue("splitunit", index));
            DynamicObject splitbaseunit = ((DynamicObject)plugin.getView().getModel().getValue("splitbaseunit", index));
            BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, newValue, splitbaseunit);

            //如果拆分数量和被拆分方的总拆分数量相等之后需要判断是否允许【全部拆分】
            String mforderName = getSplitModel().getMforderName();
            if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {

                if (totalseparableqty.compareTo(aseparableqty) > 0) {
                    plugin.getView().showTipNotification(String.format(ResManager
                        .loadKDString("%1$s表体第%2$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。", "AbstractOrderSplit_17", "bd-mpdm-business", new Object[0]), mforderName,
                        mftorderEntry.getString("seq")));
                    //数量回写之前的
                    plugin.getView().getModel().setValue("splitqty", oldValue, index);
                    valFlag = false;
                }
                //判断比例等于100的情况
                if (totalseparableqty.compareTo(orderqty) == 0) {
                    BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                    BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(
                            ResManager.loadKDString("%1$s表体第%2$s行不允许全部拆分，请修改拆分数量。", "AbstractOrderSplit_31", "bd-mpdm-business", new Object[0]), mforderName,
                            mftorderEntry.getString("seq"));
                        plugin.getView().showTipNotification(errorInfo);
                        //数量回写之前的
                        plugin.getView().getModel().setValue("splitqty", oldValue, index);
                        valFlag = false;
                    }
                }
            } else {
                if (totalseparableqty.compareTo(qty) >= 0) {
                    plugin.getView().showTipNotification(String.format(ResManager
                        .loadKDString("%1$s表体第%2$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分数量。", "AbstractOrderSplit_18", "bd-mpdm-business", new Object[0]),
                        mforderName, mftorderEntry.getString("seq")));
                    //数量回写之前的
                    plugin.getView().getModel().setValue("splitqty", oldValue, index);
                    valFlag = false;
                }
            }
            // On success the ratio, base quantity and source totals are written. The auxiliary
            // quantity is recomputed only when the row has an auxiliary unit. On failure only the
            // quantity is put back, and ratio and base quantity keep their earlier values.
            if (valFlag) {
                plugin.getView().getModel().setValue("splitratio", splitratio, index);
                plugin.getView().getModel().setValue("splitbaseqty", splitbaseqty, index);
                recalTotalseparableqty(plugin, index, (newValue.subtract((oldValue == null ? BigDecimal.ZERO : oldValue))), false, true);
                DynamicObject entry = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
                if (plugin.getView().getModel().getValue("splitauxptyunit", index) != null) {
                    DynamicObject auxptyUnit = (DynamicObject)plugin.getView().getModel().getValue("splitauxptyunit", index);
                    BigDecimal splitauxptyqty =
                        AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyunit");
                    if (null != splitauxptyqty) {
                        plugin.getView().getModel().setValue("splitauxptyqty", splitauxptyqty, index);
                    }
                }
            }
            break;
        }
        // The plan end time is recalculated after every handled quantity change, accepted or not,
        // because lead time type B in calPlanEndTime reads the row's quantity.
        calPlanEndTime(plugin, index);
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Turns an auxiliary quantity into base and split-unit quantities. This happens only when the
     * product's unit convert direction is U2ND_UINV or UINVANDU2ND; otherwise nothing else on the
     * row changes. Rows with no source entry or no matching header row are skipped.
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeSplitAuxptyqty (Plugin plugin, ChangeData cd) {
        if ("true".equals(plugin.getView().getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        BigDecimal newValue = (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal)cd.getOldValue();
        long srcEntryIdInSplitEntry = ((long)plugin.getView().getModel().getValue("splitmftorderentryid", index));
        DynamicObject material = (DynamicObject)plugin.getView().getModel().getValue("splitproduct");
        DynamicObject splitOrderEntry = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
        DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(plugin, srcEntryIdInSplitEntry);
        if ((0 != srcEntryIdInSplitEntry) && (null != mftorderEntry)) {
            String selectProperties = "auxptyunit,unitconvertdir";
            material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material", selectProperties);
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            if (isConvert) {

                DynamicObject splitunit = splitOrderEntry.getDynamicObject("splitunit");
                DynamicObject splitauxptyunit = splitOrderEntry.getDynamicObject("splitauxptyunit");
                BigDecimal qty = mftorderEntry.getBigDecimal("qty");
                boolean valFlag = true;
                String mforderName = getSplitModel().getMforderName();

                BigDecimal splitqtyOld = (BigDecimal)plugin.getView().getModel().getValue("splitqty", index);

                DynamicObject splitbaseunit = (DynamicObject)plugin.getView().getModel().getValue("splitbaseunit", index);
                // Converts in two steps: auxiliary unit to base unit, then base unit to split
                // unit. The split-unit result is checked with the same separable and
                // production-quantity rules as a direct quantity edit, and a rejection restores
                // only the auxiliary quantity.
                BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, splitauxptyunit, newValue, splitbaseunit);
                BigDecimal splitqty = BillUnitAndQtytHelper.getDesQtyConv(material, splitbaseunit, splitbaseqty, splitunit);

                BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
                BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
                BigDecimal totalseparableqty = recalTotalseparableqty(plugin, index, (splitqty.subtract(splitqtyOld)), false, false);
                if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {
                    if (totalseparableqty.compareTo(aseparableqty) > 0) {
                        plugin.getView().showTipNotification(String.format(ResManager
                            .loadKDString("%1$s表体第%2$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分比例。", "AbstractOrderSplit_15", "bd-mpdm-business", new Object[0]), mforderName,
                            mftorderEntry.getString("seq")));
                        //回写之前的值
                        plugin.getView().getModel().setValue("splitauxptyqty", oldValue, index);
                        valFlag = false;
                    }
                    //判断比例等于100的情况
                    if (totalseparableqty.compareTo(orderqty) == 0) {
                        BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                        BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                        if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                            String errorInfo = String.format(
                                ResManager.loadKDString("%1$s表体第%2$s行不允许全部拆分，请修改拆分比例。", "AbstractOrderSplit_30", "bd-mpdm-business", new Object[0]),
                                mforderName, mftorderEntry.getString("seq"));
                            plugin.getView().showTipNotification(errorInfo);
                            //回写之前的值
                            plugin.getView().getModel().setValue("splitauxptyqty", oldValue, index);
                            valFlag = false;
                        }
                    }
                } else {
                    if (totalseparableqty.compareTo(qty) >= 0) {
                        plugin.getView().showTipNotification(String.format(ResManager
                            .loadKDString("%1$s表体第%2$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分比例。", "AbstractOrderSplit_16", "bd-mpdm-business", new Object[0]),
                            mforderName, mftorderEntry.getString("seq")));
                        //回写之前的值
                        plugin.getView().getModel().setValue("splitauxptyqty", oldValue, index);
                        valFlag = false;
                    }
                }
                if (valFlag) {
                    // On success the converted quantity, its ratio (two decimals, half-up) and the
                    // base quantity are written, and the source totals are committed with the
                    // quantity difference.
                    BigDecimal splitratio = splitqty.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
                    plugin.getView().getModel().setValue("splitqty", splitqty, index);
                    plugin.getView().getModel().setValue("splitratio", splitratio, index);
                    plugin.getView().getModel().setValue("splitbaseqty", splitbaseqty, index);
                    recalTotalseparableqty(plugin, index, (splitqty.subtract(splitqtyOld)), false, true);
                }
            }
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");
    }

    //重新计算订单的可拆分数量
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> BigDecimal recalTotalseparableqty (Plugin plugin, int index, BigDecimal difference, boolean showTipFlag,
        boolean calBasQtyFlag) {
        // Returns the source entry's stored total plus the difference, or zero when no header row
        // matches. With showTipFlag, a breach shows a tip and returns -1 without writing. With
        // calBasQtyFlag, the ratio (skipped for a zero production qty), base quantity and total
        // are written at header index seq minus one. Example: stored 60, difference 20, qty 100
        // gives 80 and ratio 80.00.
        BigDecimal totalseparableqty = new BigDecimal(0);
        long srcEntryId = (long)plugin.getView().getModel().getValue("splitmftorderentryid", index);
        String mforderName = getSplitModel().getMforderName();
        DynamicObject orderEntry = matchOrderEntryBySrcEntryId(plugin, srcEntryId);
        if (null != orderEntry) {
            int orderEntryIndex = orderEntry.getInt("seq") - 1;
            BigDecimal qty = orderEntry.getBigDecimal("qty");
            DynamicObject product = orderEntry.getDynamicObject("product");
            DynamicObject unit = orderEntry.getDynamicObject("unit");
            DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");

            BigDecimal rptqty = orderEntry.getBigDecimal("rptqty");// 已报工需求数量
            orderEntry.getBigDecimal("inwarqty");
            BigDecimal separableqty = orderEntry.getBigDecimal("separableqty");// 可拆分数量
            int seqInOrderEntry = orderEntry.getInt("seq");
            totalseparableqty = orderEntry.getBigDecimal("totalseparableqty");//总拆分数量：已拆分数量+本次拆分数量
            totalseparableqty = totalseparableqty.add(difference);
            if (showTipFlag) {
                // The separable limit is compared here without the positive-separable condition
                // the property handlers use. A total equal to the production quantity is rejected
                // when both inbound base quantity and reported quantity are zero or less.
                if (totalseparableqty.compareTo(separableqty) > 0) {
                    plugin.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s表体第%2$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。", "AbstractOrderSplit_17",
                            "bd-mpdm-business", new Object[0]),
                        mforderName, seqInOrderEntry));
                    return new BigDecimal(-1);
                } else if (totalseparableqty.compareTo(qty) == 0) {
                    //允许全部拆分:是否允许全部拆分
                    BigDecimal inwarbaseqty = orderEntry.getBigDecimal("inwarbaseqty");// 已入库数
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(
                            ResManager.loadKDString("%1$s表体第%2$s行不允许全部拆分，请修改拆分数量。", "AbstractOrderSplit_31", "bd-mpdm-business", new Object[0]),
                            mforderName, seqInOrderEntry);
                        plugin.getView().showTipNotification(errorInfo);
                        return new BigDecimal(-1);
                    }
                }
            }

            // 可拆分数量变化，需要调整可拆分比例/基本单位数量/基本单位
            if (calBasQtyFlag) {
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal totalseparableratio = totalseparableqty.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
                    plugin.getView().getModel().setValue("totalseparableratio", totalseparableratio, orderEntryIndex);
                }

                BigDecimal totalseparablebaseqty = BillUnitAndQtytHelper.getDesQtyConv(product, unit, totalseparableqty, baseunit);
                plugin.getView().getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, orderEntryIndex);

                plugin.getView().getModel().setValue("totalseparableqty", totalseparableqty, orderEntryIndex);

            }

        }
        return totalseparableqty;
    }

    /**
     * 功能说明: 处理选单事件(可二开继承)
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void chooseMftorder (Plugin plugin, BeforeDoOperationEventArgs e) {
        //判断生产组织是否为空
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(plugin.getView().getModel(), "org");
        // A header organisation is required, because the picker filters by it. The order list
        // opens modally with multi-select and the filters from genShowFilters, and the selection
        // comes back through closedCallBack under "choose".
        if (null == org) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织。", "AbstractOrderSplit_40", "bd-mpdm-business", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(getSplitModel().getMforder(), false);
        //获取过滤条件
        genShowFilters(plugin, showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setMultiSelect(Boolean.TRUE);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "choose");
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }



    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void genShowFilters (Plugin plugin, ListShowParameter showParameter) {
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        //生产组织过滤
        DynamicObject orgInfo = (DynamicObject)plugin.getView().getModel().getValue("org");
        // Restricts the picker to the header organisation, or to id 0 when none is set. A workshop
        // filter is added only when one is chosen. Entries must have product type C, bill status
        // A, B or C, task status A, B or D, and business status A.
        filters.add(new QFilter("org", "=", null == orgInfo ? Long.valueOf(0L) : orgInfo.get("id")));
        //生产车间过滤
        DynamicObject producedept = (DynamicObject)plugin.getView().getModel().getValue("producedept");
        if (null != producedept) {
            filters.add(new QFilter("treeentryentity.producedept", "=", producedept.get("id")));
        }
        //工单分录标识为“成品”
        filters.add(new QFilter("treeentryentity.producttype", "=", "C"));

        //单据状态
        Set<String> orderStatusList = Sets.newHashSet("A", "B", "C");
        filters.add(new QFilter("billstatus", "in", orderStatusList));
        //任务状态
        Set<String> taskstatusList = Sets.newHashSet("A", "B", "D");
        filters.add(new QFilter("treeentryentity.taskstatus", "in", taskstatusList));
        filters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));

    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> Set<Long> getSelectedMftorderEntrysIds (Plugin plugin) {
        // Collects the source entry ids of all header rows, selected or not, and equal ids
        // collapse. getMftBillEntry uses the set to skip entries that are already loaded.
        Set<Long> selectedMftorderEntrysIds = new HashSet<Long>(16);
        DynamicObjectCollection dynamicObjectCollection = plugin.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long srcEntryId = dynamicObject.getLong("mftorderentryid");
            selectedMftorderEntrysIds.add(srcEntryId);
        }
        return selectedMftorderEntrysIds;
    }

    //清理上次赋值数据

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void clearPurOrg (Plugin plugin) {
        //拆分类型为P时清空采购组织
        DynamicObjectCollection entryRowEntity = plugin.getView().getModel().getEntryEntity("spittreeentryentity");
        // Only rows whose split type is P lose their purchase organisation; rows of other types
        // keep theirs.
        for (int i = 0; i < entryRowEntity.size(); i++) {
            String splitType = (String)plugin.getView().getModel().getValue("splittype", i);
            if ("P".equals(splitType)) {
                plugin.getView().getModel().setValue("splitpurorg", null, i);
            }
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void recalOrderEntry (Plugin plugin, DynamicObject splitEntry) {
        // After a row is generated, its quantity is added to the source entry's separated
        // quantity, and the separated ratio and base quantity are updated from it. Example: qty
        // 200, separated 40, split 60 gives 100 and ratio 50.00. A null row or a row with source
        // id 0 is ignored, and a zero production quantity makes divide throw.
        if (null != splitEntry && (0 != splitEntry.getLong("splitmftorderentryid"))) {
            BigDecimal splitqty = splitEntry.getBigDecimal("splitqty");
            Long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            DynamicObjectCollection orderEntrys = plugin.getView().getModel().getEntryEntity("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                Long srcEntryIdTemp = orderEntry.getLong("mftorderentryid");
                if (srcEntryId.equals(srcEntryIdTemp)) {
                    int index = orderEntry.getInt("seq") - 1;
                    DynamicObject product = orderEntry.getDynamicObject("product");
                    DynamicObject unit = orderEntry.getDynamicObject("unit");
                    DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
                    BigDecimal qty = orderEntry.getBigDecimal("qty");
                    BigDecimal separatedqty = orderEntry.getBigDecimal("separatedqty");
                    BigDecimal separatedqtyNew = separatedqty.add(splitqty);
                    plugin.getView().getModel().setValue("separatedqty", separatedqtyNew, index);
                    BigDecimal separatedratio = separatedqtyNew.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
                    plugin.getView().getModel().setValue("separatedratio", separatedratio, index);
                    BigDecimal separatedqtyBaseQty = BillUnitAndQtytHelper.getDesQtyConv(product, unit, separatedqtyNew, baseunit);
                    plugin.getView().getModel().setValue("separatedbaseqty", separatedqtyBaseQty, index);
                    break;
                }
            }
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void countEntryQty (Plugin plugin) {
        DynamicObjectCollection mftorderEntryDynCol = plugin.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject mftorderEntryDyn : mftorderEntryDynCol) {
            int seq = mftorderEntryDyn.getInt("seq");
            long srcEntryIdInMftorderEntryDyn = mftorderEntryDyn.getLong("mftorderentryid");
            BigDecimal separatedqty = mftorderEntryDyn.getBigDecimal("separatedqty");
            // For each header row, total = separated quantity + the sum of its split rows. Ratio =
            // total × 100 / qty, half-up to two decimals, and the base quantity is converted from
            // the total. Example: qty 200, separated 50, split rows of 30 and 20 give a total of
            // 100 and ratio 50.00. Each row must have a non-zero qty.
            BigDecimal totalseparableqty = countTotalseparableqty(plugin, srcEntryIdInMftorderEntryDyn).add(separatedqty);
            plugin.getView().getModel().setValue("totalseparableqty", totalseparableqty, seq - 1);
            BigDecimal qty = mftorderEntryDyn.getBigDecimal("qty");
            BigDecimal totalseparableratio = totalseparableqty.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
            plugin.getView().getModel().setValue("totalseparableratio", totalseparableratio, seq - 1);
            DynamicObject material = (mftorderEntryDyn.getDynamicObject("product"));
            DynamicObject unit = (mftorderEntryDyn.getDynamicObject("unit"));
            DynamicObject baseunit = (mftorderEntryDyn.getDynamicObject("baseunit"));
            BigDecimal totalseparablebaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, totalseparableqty, baseunit);
            plugin.getView().getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, seq - 1);
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> BigDecimal countTotalseparableqty (Plugin plugin, Long srcEntryId) {
        BigDecimal totalseparableqty = BigDecimal.ZERO;
        // Sums splitqty over every split row pointing at this source entry. Source id 0 yields
        // zero without scanning.
        if (0 != srcEntryId) {

            DynamicObjectCollection splitEntryDynCol = plugin.getView().getModel().getEntryEntity("spittreeentryentity");
            for (DynamicObject splitEntryDyn : splitEntryDynCol) {
                Long srcEntryIdInSplitEntryDyn = splitEntryDyn.getLong("splitmftorderentryid");
                if (srcEntryId.equals(srcEntryIdInSplitEntryDyn)) {
                    BigDecimal qtyInSplitEntry = splitEntryDyn.getBigDecimal("splitqty");
                    totalseparableqty = totalseparableqty.add(qtyInSplitEntry);
                }
            }
        }
        return totalseparableqty;
    }

    /**
     * 功能说明: 赋值制造订单信息(可二开继承)
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void getMftBillEntry (Plugin plugin, DynamicObject[] orderBillcol,
        Set<Long> mftorderEntryIds, Map<Long, BigDecimal> transferMap) {
        // Does nothing when the bill array is null. Rows with source id 0 are cleared from both
        // grids first, so only rows tied to order entries remain beside the new ones.
        if (null != orderBillcol) {
            Set<Long> filterEntryIdsList = getSelectedMftorderEntrysIds(plugin);
            AbstractFormDataModel model = (AbstractFormDataModel)plugin.getView().getModel();
            Set<Long> srcEntryIds = new HashSet<Long>(16);
            srcEntryIds.add(0L);
            int[] seqArr = needDeleteRows(plugin, "treeentryentity", "mftorderentryid", srcEntryIds);
            if ((null != seqArr) && (seqArr.length > 0)) {
                model.deleteEntryRows("treeentryentity", seqArr);
            }
            int[] splitSeqArr = needDeleteRows(plugin, "spittreeentryentity", "splitmftorderentryid", srcEntryIds);
            if (null != splitSeqArr && splitSeqArr.length > 0) {
                model.deleteEntryRows("spittreeentryentity", splitSeqArr);
            }

            // Rows are created in batch between beginInit and endInit from two TableValueSetters.
            // Their field lists come from getMftOrderTableSetterFields and
            // getsplitTableSetterFields. fillTableFromRow adds one value row per entry, with its
            // matched tech and stock bills and transfer quantities.
            model.beginInit();
            // 工单分录字段
            TableValueSetter mftOrderTablevs = new TableValueSetter();
            List<String> fields = getMftOrderTableSetterFields();
            for (String field : fields) {
                mftOrderTablevs.addField(field);
            }
            // 赋值拆分需要的制造订单信息
            TableValueSetter splitTablevs = new TableValueSetter();
            List<String> splitFields = getsplitTableSetterFields();
            for (String field : splitFields) {
                splitTablevs.addField(field);
            }

            // 查工序计划和组件清单单据
            final DynamicObject[] techBillcol = getTechBillCol(mftorderEntryIds);
            final DynamicObject[] stockBillcol = getStockBillCol(mftorderEntryIds);
            List<String> repeatEntryInfos = new ArrayList<>(10);
            for (DynamicObject mftorderDyn : orderBillcol) {
                if (null != mftorderDyn) {
                    // 当前制造订单单据体
                    DynamicObjectCollection mftOrderEntrys = mftorderDyn.getDynamicObjectCollection("treeentryentity");
                    if (null != mftOrderEntrys) {
                        for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                            Long entryId = Long.parseLong(mftOrderEntry.getPkValue().toString());
                            // An entry of a loaded bill that already has a header row is not added
                            // again and is listed by bill number and seq in a tip. Only entries
                            // whose ids were requested get new rows.
                            if (filterEntryIdsList.contains(entryId)) {
                                String repeatInfo = String.format(
                                    ResManager.loadKDString("%1$s第%2$s行", "AbstractOrderSplit_7", "bd-mpdm-business", new Object[0]),
                                    mftorderDyn.getString("billno"), mftOrderEntry.getString("seq"));
                                repeatEntryInfos.add(repeatInfo);
                                continue;
                            }
                            if (mftorderEntryIds.contains(entryId)) {
                                DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, entryId);
                                DynamicObject stockBill = StockCulUtils.matchStockBill(stockBillcol, entryId);
                                fillTableFromRow(mftOrderTablevs, splitTablevs, mftorderDyn, mftOrderEntry, techBill, stockBill, transferMap);
                            }
                        }
                    }
                }
            }
            model.batchCreateNewEntryRow("treeentryentity", mftOrderTablevs);
            //刷新分录
            plugin.getView().updateView("treeentryentity");
            model.batchCreateNewEntryRow("spittreeentryentity", splitTablevs);
            plugin.getView().updateView("spittreeentryentity");
            model.endInit();
            // The organisation and workshop fields are disabled once rows have been loaded.
            plugin.getView().setEnable(Boolean.FALSE, "org");
            plugin.getView().setEnable(Boolean.FALSE, "producedept");
            // 选择重复的工单行.
            if (repeatEntryInfos.size() > 0) {
                String info = Joiner.on(",").join(repeatEntryInfos);
                plugin.getView().showTipNotification(String
                    .format(ResManager.loadKDString("重复选择的工单行数据不再重复添加：%1$s。", "AbstractOrderSplit_19", "bd-mpdm-business", new Object[0]), info));
            }
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> int[] needDeleteRows (Plugin plugin, String entryEntity, String srcEntryIdEntity, Set<Long> entryIds) {
        // For each id, scans the grid for rows whose source field equals it and records their
        // zero-based index (seq minus one). A set keeps each row once. Returns null, not an empty
        // array, when entryIds is null or nothing matches. Example: ids {0} against rows at seq 2
        // and 5 with source id 0 gives {1, 4}.
        Set<Integer> set = new HashSet<Integer>(16);
        if (null != entryIds) {
            for (Long entryId : entryIds) {
                DynamicObjectCollection dynamicObjectCollection = plugin.getView().getModel().getEntryEntity(entryEntity);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long srcEntryId = dynamicObject.getLong(srcEntryIdEntity);
                    if (entryId.equals(srcEntryId)) {
                        set.add((dynamicObject.getInt("seq") - 1));
                    }
                }
            }
        }
        if ((null != set) && (!set.isEmpty())) {
            return set.stream().mapToInt(Integer::intValue).toArray();
        }
        return null;
    }

    /**
     * 功能说明: 事件扩展（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void createOrderBill (Plugin plugin, BeforeDoOperationEventArgs e) {
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        //获取当前选中的行
        int[] selectRows = entryGrid.getSelectRows();
        // Checks run in order: a selection must exist, the selection may not exceed splitlimit,
        // and then every selected row needs a positive quantity. A limit breach is reported before
        // any missing quantities. For example, limit 50 with 60 rows selected cancels with the
        // limit tip. The failing seqs are joined with commas.
        if (selectRows.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractOrderSplit_9", "bd-mpdm-business", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        List<String> seqList = new ArrayList<String>(10);
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            int index = entryGrid.getSelectRows()[i];
            DynamicObject splitEntryDym = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
            if (null != splitEntryDym) {
                BigDecimal splitqty = splitEntryDym.getBigDecimal("splitqty");
                if (splitqty.compareTo(BigDecimal.ZERO) <= 0) {
                    seqList.add(splitEntryDym.getString("seq"));
                }
            }
        }
        int splitlimit = (int)plugin.getView().getModel().getValue("splitlimit");
        // 选中超过限制
        if (entryGrid.getSelectRows().length > splitlimit) {
            plugin.getView().showTipNotification(String
                .format(ResManager.loadKDString("累计选择行数超过允许操作数量：%1$s，请重新选择。", "AbstractOrderSplit_20", "bd-mpdm-business", new Object[0]), splitlimit));
            e.setCancel(Boolean.TRUE);
            return;
        }
        // 存在未填写拆分数量的行
        if (seqList.size() > 0) {
            String seqs = Joiner.on(",").join(seqList);
            plugin.getView().showTipNotification(
                String.format(ResManager.loadKDString("选择的拆分明细第%1$s行没有填写拆分数量，请检查。", "AbstractOrderSplit_21", "bd-mpdm-business", new Object[0]), seqs));
            e.setCancel(Boolean.TRUE);
            return;
        }
    }

    /**
     * 功能说明: 事件扩展（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void createOrderBillAfterOpt (Plugin plugin, FormOperate operate) {
        // 操作成功之后打开进度条
        operate.getOption().setVariableValue("opProgressCache", plugin.getView().getPageId());
        // The page id is stored under "opProgressCache" in the operation's option variables before
        // the progress form opens with the same operation key.
        String operateKey = operate.getOperateKey();
        startOpProgress(plugin, operateKey);
    }

    /**
     * 功能说明: 事件扩展（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void startOpProgress (Plugin plugin, String operateKey) {
        // Opens the progress form modally with the operation key as a custom parameter. Closing it
        // comes back to closedCallBack as "progressbarap", which locks the generated rows and
        // removes them.
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", getSplitModel().getSplitProgressFormId());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operateKey", operateKey);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 功能说明: 拆分单删除事件实现（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void opSplitDelete (Plugin plugin) {
        //删除被拆方的拆分数量
        Map<Long, BigDecimal> splitQtyDeleteMap = new HashMap<Long, BigDecimal>(16);
        // Runs before the platform deletes the selected split rows. Their quantities are summed
        // per source entry and taken off that entry's total, ratio and base quantity. Example:
        // total 100 and two selected rows of the same entry holding 20 and 15 give 65. Header rows
        // with nothing selected are rewritten with their unchanged totals.
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length >= 1) {
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject splitEntryDym = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", index);
                if (null != splitEntryDym) {
                    long srcEntryIdInSplitEntry = splitEntryDym.getLong("splitmftorderentryid");
                    BigDecimal splitQty = splitEntryDym.getBigDecimal("splitqty");
                    BigDecimal splitQtyInMap = splitQtyDeleteMap.get(srcEntryIdInSplitEntry);
                    if (null == splitQtyInMap) {
                        splitQtyInMap = BigDecimal.ZERO;
                    }
                    splitQtyDeleteMap.put(srcEntryIdInSplitEntry, splitQtyInMap.add(splitQty));
                }
            }
        }
        DynamicObjectCollection orderEntrys = plugin.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {
            int index = orderEntry.getInt("seq") - 1;
            long orderEntryId = orderEntry.getLong("mftorderentryid");
            BigDecimal splitQtyInMap = splitQtyDeleteMap.get(orderEntryId);
            if (null == splitQtyInMap) {
                splitQtyInMap = BigDecimal.ZERO;
            }
            //可拆分数量回退
            BigDecimal totalseparableqty = orderEntry.getBigDecimal("totalseparableqty").subtract(splitQtyInMap);
            plugin.getView().getModel().setValue("totalseparableqty", totalseparableqty, index);

            BigDecimal qty = orderEntry.getBigDecimal("qty");
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal totalseparableratio = totalseparableqty.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
                plugin.getView().getModel().setValue("totalseparableratio", totalseparableratio, index);
            }

            DynamicObject product = (orderEntry.getDynamicObject("product"));
            DynamicObject unit = (orderEntry.getDynamicObject("unit"));
            DynamicObject baseunit = (orderEntry.getDynamicObject("baseunit"));
            BigDecimal totalseparablebaseqty = BillUnitAndQtytHelper.getDesQtyConv(product, unit, totalseparableqty, baseunit);
            plugin.getView().getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, index);

            plugin.getView().getModel().setValue("totalseparableqty", totalseparableqty, index);
        }
    }

    /**
     * 功能说明: 拆分单复制事件实现（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void opSplitCopy (Plugin plugin, BeforeDoOperationEventArgs e) {
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // More than one selected row cancels the copy. A single row is copied by the platform, and
        // afterDoOperation then checks it against the limits.
        if (selectRows.length > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AbstractOrderSplit_12", "bd-mpdm-business", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        //利用平台会做默认的行复制
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void opOrderDelete (Plugin plugin) {
        // Collects the source ids of the selected header rows. Every header row and split row
        // carrying one of those ids is then deleted, so no split row is left without its source
        // entry. With no selection a tip is shown instead.
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            Set<Long> srcEntryIds = new HashSet<Long>(selectRows.length);
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = plugin.getView().getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym) {
                    long srcEntryIdInOrderEntry = orderEntryDym.getLong("mftorderentryid");
                    srcEntryIds.add(srcEntryIdInOrderEntry);
                }
            }
            int[] seqArr = needDeleteRows(plugin, "treeentryentity", "mftorderentryid", srcEntryIds);
            if ((null != seqArr) && (seqArr.length > 0)) {
                plugin.getView().getModel().deleteEntryRows("treeentryentity", seqArr);
            }
            int[] splitSeqArr = needDeleteRows(plugin, "spittreeentryentity", "splitmftorderentryid", srcEntryIds);
            if (null != splitSeqArr && splitSeqArr.length > 0) {
                plugin.getView().getModel().deleteEntryRows("spittreeentryentity", splitSeqArr);
            }
        } else {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractOrderSplit_9", "bd-mpdm-business", new Object[0]));
        }
    }


    /**
     * Reads the organisation from cache and returns its fisaccounting flag. Any exception during
     * the lookup, or a missing record, gives false.
     */
    protected boolean checkOrgIsAccount (Long orgid) {
        DynamicObject dyOrg = null;
        try {
            dyOrg = OrgQueryHelper.getDataCacheByID(orgid);
        } catch (Exception ignored) {

        }
        return null == dyOrg ? false : dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 确定入库组织过滤条件
     * <p>
     * 生产组织为核算组织时取其下游组织；否则取其上游组织（无上游组织时取所属公司）的下游组织
     * </p>
     *
     * @return 组织列表
     */
    protected List<Long> getInwareOrgFilter (Long mftOrg) {
        // An accounting organisation uses its own downstream orgs from getAllToOrg. Otherwise the
        // first upstream org from getFromOrgs is used. If there is none, the owning company from
        // getCompanyByOrg is used, or 0 when that map is empty. An empty downstream list yields an
        // empty filter list, and the caller then adds no filter.
        List<Long> filterList = new ArrayList<Long>(10);
        if (checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Object fromOrg;
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                if (map == null || map.isEmpty()) {
                    fromOrg = 0L;
                } else {
                    fromOrg = map.get("id");
                }
                Long longFromOrg = (Long)fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    //匹配制造订单的分录

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> DynamicObject matchOrderEntryBySrcEntryId (Plugin plugin, long srcEntryId) {
        // Scans every header row without stopping, so if several rows share the source id the last
        // one wins. Returns null when none matches, and callers check for that.
        DynamicObject result = null;
        DynamicObjectCollection orderEntrys = plugin.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {
            long srcEntryIdInOrderEntry = orderEntry.getLong("mftorderentryid");
            if (srcEntryId == srcEntryIdInOrderEntry) {
                result = orderEntry;
            }
        }
        return result;
    }

    /**
     * 功能说明: 事件扩展（供二开继承）
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void opSplitBatch(Plugin plugin, BeforeDoOperationEventArgs e) {
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        //获取当前选中的行
        int[] selectRows = entryGrid.getSelectRows();
        // Batch splitting needs exactly one selected row; zero or several rows cancel with a tip.
        // afterSplitBatch relies on this when it reads the first selected index.
        if (selectRows.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractOrderSplit_9", "bd-mpdm-business", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        if (selectRows.length > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("不支持多行批量拆分，请重新选择数据。", "AbstractOrderSplit_38", "bd-mpdm-business", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void afterSplitBatch(Plugin plugin) {
        EntryGrid entryGrid = (EntryGrid)plugin.getView().getControl("spittreeentryentity");
        // Reads the single selected row and opens the batch split dialog modally with that row's
        // data. The result comes back to closedCallBack as "batchSplit".
        DynamicObject entryRowEntity = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", entryGrid.getSelectRows()[0]);
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", getSplitModel().getBatchSplitFormId());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "batchSplit");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", buildBatchSplitData(plugin, entryRowEntity));
        plugin.getView().showForm(showParameter);
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> Map<String, Object> buildBatchSplitData(Plugin plugin, DynamicObject dynamicObject) {
        // Reference values such as order seq, split unit, base unit and auxiliary unit are passed
        // as primary keys and left out when null. Quantities and the ratio are passed as they are,
        // along with the header's splitlimit.
        Map<String, Object> data = new HashMap<>(16);
        data.put("splitorderno", dynamicObject.get("splitorderno"));
        if (dynamicObject.getDynamicObject("splitorderseq") != null) {
            data.put("splitorderseq", dynamicObject.getDynamicObject("splitorderseq").getPkValue());
        }
        if (dynamicObject.getDynamicObject("splitunit") != null) {
            data.put("splitunit", dynamicObject.getDynamicObject("splitunit").getPkValue());
        }
        data.put("splitqty", dynamicObject.get("splitqty"));
        if (dynamicObject.getDynamicObject("splitbaseunit") != null) {
            data.put("splitbaseunit", dynamicObject.getDynamicObject("splitbaseunit").getPkValue());
        }
        data.put("splitbaseqty", dynamicObject.get("splitbaseqty"));
        if (dynamicObject.getDynamicObject("splitauxptyunit") != null) {
            data.put("splitauxptyunit", dynamicObject.getDynamicObject("splitauxptyunit").getPkValue());
        }
        data.put("splitauxptyqty", dynamicObject.get("splitauxptyqty"));
        data.put("splitratio", dynamicObject.get("splitratio"));
        data.put("splitlimit", plugin.getView().getModel().getValue("splitlimit"));
        return data;
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void setBizType(Plugin plugin, DynamicObject billType, int rowIndex, String billEntityKey) {
        //根据单据类别设置默认业务类型
        if (null != billType) {
            // Collects the business types listed in the bill type's parameter entries and notes
            // the one flagged isdefault. Among the loaded records, disabled ones are skipped, and
            // each enabled one is assigned in turn; the loop stops at the default. The result is
            // therefore the default when it is enabled and reached, else the last enabled record
            // iterated, or null if none is enabled. A null bill type or missing parameter writes
            // nothing.
            DynamicObject billTypeParam =
                    (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(billEntityKey, "bd_billtypeparameter", billType.getLong("id"));
            DynamicObject defaultBizType = null;
            DynamicObject bizType = null;
            if (billTypeParam != null) {
                Set<Object> bizTypIds = new HashSet<Object>(16);
                DynamicObjectCollection entryentity =
                        billTypeParam.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    bizTypIds.add(entry.getDynamicObject("biztypenumber").getPkValue());
                    if (entry.getBoolean("isdefault")) {
                        defaultBizType = entry.getDynamicObject("biztypenumber");
                    }
                }
                Map<Object, DynamicObject> bizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                        "id,number,enable", new QFilter[] {new QFilter("id", "in", bizTypIds)});
                //优先取默认业务类型中启用状态的业务类型
                for (Map.Entry<Object, DynamicObject> objectEntry : bizTypeMap.entrySet()) {
                    DynamicObject obj = objectEntry.getValue();
                    Boolean enable = obj.getBoolean("enable");
                    if (!enable) {
                        continue;
                    }
                    bizType = obj;
                    //业务类型非默认，但也赋值
                    if (null != defaultBizType && obj.getPkValue().equals(defaultBizType.getPkValue())) {
                        break;
                    }
                }
                plugin.getView().getModel().setValue("splitbiztype", bizType, rowIndex);
            }
        }
    }

    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void splitBizTypeBeforeF7(Plugin plugin, BeforeF7SelectEvent evt, String billEntityKey) {
        // Same bill-type check and business-type filter as the splitbiztype branch of
        // beforeF7Select, but the caller chooses the bill entity key.
        DynamicObject splitbilltype = (DynamicObject)plugin.getView().getModel().getValue("splitbilltype", evt.getRow());
        if (splitbilltype == null || "0".equals(splitbilltype.getPkValue().toString())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先录入“单据类型”。", "AbstractOrderSplit_34", "bd-mpdm-business", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        //获取拆分的业务类型
        List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(billEntityKey, splitbilltype.getLong("id"), "bd_billtypeparameter");
        QFilter idfilter = new QFilter("id", "in", bizTypeIds);
        listShowParameter.getListFilterParameter().getQFilters().add(idfilter);
    }

    /**
     * 功能说明: 拆分单类型变更事件
     */
    private  <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeSplitType (Plugin plugin, ChangeData cd) {

        // Two paths. The default split type copies bill type, business type, transaction type,
        // purchase org and supplier from the matching header row, taking the last two only when
        // the row has those properties. Any other non-empty type looks up defaults for the entity
        // from getReverseMfEntity.
        if ("true".equals(plugin.getView().getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        if (newValue != null) {
            if (getSplitModel().getDefaultSplitType().equals(newValue.toString())) {
                Long splitmftorderentryid = (Long)plugin.getView().getModel().getValue("splitmftorderentryid", rowIndex);
                DynamicObjectCollection dynamicObjectCollection = plugin.getView().getModel().getEntryEntity("treeentryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long srcEntryId = dynamicObject.getLong("mftorderentryid");
                    if (srcEntryId.equals(splitmftorderentryid)) {
                        DynamicObject billtype = dynamicObject.getDynamicObject("billtype");
                        plugin.getView().getModel().setValue("splitbilltype", billtype, rowIndex);

                        DynamicObject bizType = dynamicObject.getDynamicObject("biztype");
                        plugin.getView().getModel().setValue("splitbiztype", bizType, rowIndex);

                        DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
                        plugin.getView().getModel().setValue("splittransactiontype", transactiontype, rowIndex);

                        plugin.getView().getModel().setValue("splitpurorg", dynamicObject.containsProperty("purorg") ? dynamicObject.get("purorg") : null, rowIndex);
                        plugin.getView().getModel().setValue("splitsupplier", dynamicObject.containsProperty("supplier") ? dynamicObject.get("supplier") : null, rowIndex);
                    }
                }

            } else {
                if (StringUtils.isNotEmpty(newValue.toString())) {
                    Boolean flag = Boolean.TRUE;
                    //根据已下推的工序计划判断
                    Long mftorderEntryId = (Long) plugin.getView().getModel().getValue("splitmftorderentryid", rowIndex);
                    Object splitorderno = plugin.getView().getModel().getValue("splitorderno", rowIndex);
                    DynamicObject splitorderseq = (DynamicObject) plugin.getView().getModel().getValue("splitorderseq", rowIndex);
                    // When the source entry already has a pushed operation plan, the first plan's
                    // id is checked for downstream bills. If there are any, the type change is
                    // refused with a tip and the old split type is written back.
                    List<DynamicObject> manftechInfos = OrderSplitValidateService.queryPushedManftechInfos(getSplitModel().getMforder(),
                        Sets.newHashSet(mftorderEntryId));
                    String manftechEntityKey = MftManftechIdentityEnum.getBillIdentityByEntityKey(getSplitModel().getMforder());
                    if (CollectionUtils.isNotEmpty(manftechInfos)) {
                        //工序计划存在下游单据时不允许变更拆分类型
                        boolean isPush = BFTrackerServiceHelper.isPush(manftechEntityKey, manftechInfos.get(0).getLong("id"));
                        if (isPush) {
                            String warningMsg = getWarningMsg(newValue, splitorderno, splitorderseq);
                            plugin.getView().showTipNotification(warningMsg);
                            plugin.getView().getModel().setValue("splittype", oldValue, rowIndex);
                            flag = Boolean.FALSE;
                        }
                    }
                    if (flag) {
                        //获取对应工单的默认单据类型
                        QFilter qFilter = new QFilter("billformid", "=", getReverseMfEntity());
                        qFilter.and(new QFilter("isdefault", "=", Boolean.valueOf(true)));
                        qFilter.and(new QFilter("status", "=", "C"));
                        qFilter.and(new QFilter("enable", "=", "1"));
                        DynamicObject billtype = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", qFilter.toArray());
                        plugin.getView().getModel().setValue("splitbilltype", billtype, rowIndex);
                        setBizType(plugin, billtype, rowIndex, getReverseMfEntity());
                        //设置交易类型
                        DynamicObject bizType = (DynamicObject) plugin.getView().getModel().getValue("splitbiztype", rowIndex);
                        if (null != bizType) {
                            setDefaultTrans(plugin, bizType, rowIndex);
                        }
                        //委外设置采购组织
                        if ("O".equals(newValue)) {
                            DynamicObject org1 = (DynamicObject) plugin.getView().getModel().getValue("org");
                            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("", "02", Long.valueOf(org1.getLong("id")), true);
                            Long id = 0L;
                            if (CollectionUtils.isNotEmpty(allToOrg)) {
                                //判断拆分主表生产组织是否在采购组织返回中
                                if (allToOrg.contains(org1.getLong("id"))) {
                                    id = org1.getLong("id");
                                } else {
                                    id = allToOrg.get(0);
                                }

                            } else {
                                List<Long> orgIds = OrgUnitServiceHelper.getAllOrg("02");
                                id = orgIds.get(0);
                            }
                            plugin.getView().getModel().setValue("splitpurorg", id, rowIndex);

                        } else {
                            plugin.getView().getModel().setValue("splitpurorg", null, rowIndex);
                            plugin.getView().getModel().setValue("splitsupplier", null, rowIndex);
                        }
                    }
                }
            }
        }
        plugin.getView().getPageCache().put("isIgnoreChangeListener", "false");

    }

    /**
     * 功能说明: 拆分单据类型变更事件
     */
    private  <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void propertyChangeBillType (Plugin plugin, ChangeData cd) {
        // Resets the business type from the new bill type through setBizType. It then sets the
        // matching default transaction type, or clears the transaction type when no business type
        // is set.
        int rowIndex = cd.getRowIndex();
        DynamicObject billtype = (DynamicObject)cd.getNewValue();
        setBizType(plugin, billtype, rowIndex, getReverseMfEntity());
        //设置交易类型
        DynamicObject bizType = (DynamicObject)plugin.getView().getModel().getValue("splitbiztype", rowIndex);
        if (null != bizType) {
            setDefaultTrans(plugin, bizType, rowIndex);
        } else {
            plugin.getView().getModel().setValue("splittransactiontype", null, rowIndex);
        }
    }

    /**
     * Maps "om_mftorder" to "pom_mftorder" and any other order entity to "om_mftorder". Bill type
     * and business type lookups use the result.
     */
    protected String getReverseMfEntity () {
        String reversEntity = null;
        String mfOrderEntity = getSplitModel().getMforder();
        switch (mfOrderEntity) {
            case "om_mftorder":
                reversEntity = "pom_mftorder";
                break;
            default:
                reversEntity = "om_mftorder";
                break;
        }
        return reversEntity;
    }

    // 主键或者0
    protected Object getPkValue (DynamicObject dynamicObject) {
        // Gives 0L for a null object, so callers always get a comparable key.
        return dynamicObject == null ? 0L : dynamicObject.getPkValue();
    }

    private String getWarningMsg (Object splitType, Object splitorderno, DynamicObject entrySeqObj) {
        // The line number shown is the order seq's entryseq, or 1 when the row has none. Types O
        // and P get their own localized message, and any other type gets an empty string.
        int entrySeq = (null == entrySeqObj ? 1 : entrySeqObj.getInt("entryseq"));
        String warningMsg = null;
        switch (String.valueOf(splitType)) {
            case "O":
                warningMsg = String.format(
                    ResManager.loadKDString("%1$s：第%2$s行分录不能拆分成委外工单，原因：工序计划存在下游单据。", "AbstractOrderSplit_33", "bd-mpdm-business",
                        new Object[0]),
                    splitorderno, entrySeq);
                break;
            case "P":
                warningMsg = String.format(
                    ResManager.loadKDString("%1$s：第%2$s行分录不能拆分成生产工单，原因：工序计划存在下游单据。", "AbstractOrderSplit_39", "bd-mpdm-business",
                        new Object[0]),
                    splitorderno, entrySeq);
                break;
            default:
                warningMsg = "";
                break;
        }
        return warningMsg;
    }

}
