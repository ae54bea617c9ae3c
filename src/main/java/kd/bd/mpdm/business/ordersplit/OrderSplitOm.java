/*
 * Supplies the outsourced-order behaviour for the shared split flow in AbstractOrderSplit: which
 * fields to load from the outsourced work order, which column keys the order table and the split
 * table use, how stock and technics bills are fetched by entry id, and how one order entry becomes
 * one row in each table. fillTableFromRow derives reported, inward and separable quantities
 * through unit conversion and makes the separable quantity the proposed split quantity. The form
 * hooks call the base handling first, then re-enable the org and produce department fields and
 * gate the purchase org and supplier pickers on the split rows.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class OrderSplitOm extends AbstractOrderSplit {
    private static final String PURORG = "purorg";
    private static final String PURPUSHQTY = "purpushqty";
    private static final String SUPPLIER = "supplier";

    public OrderSplitOm() {
    }

    /**
     * Returns a fresh outsourced configuration from the factory on every call, not a shared
     * instance.
     */
    public SplitModel getSplitModel() {
        return OrderSplitFactory.getSplitModel("om_mftorder");
    }

    public String getMftOrderSelects() {
        // Comma-separated selection of header fields and treeentryentity entry fields. It covers
        // the entry properties that fillTableFromRow reads, such as purorg, supplier, stockqty,
        // purpushqty and materielinv.
        return "billno,billtype,transactiontype,org,treeentryentity,treeentryentity.material,treeentryentity.producedept,treeentryentity.unit,treeentryentity.qty,treeentryentity.purorg,treeentryentity.supplier,treeentryentity.baseunit,treeentryentity.baseqty,treeentryentity.manuversion,treeentryentity.bomid,treeentryentity.expendbomtime,treeentryentity.planpreparetime,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.processroute,treeentryentity.routereplace,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.workcenter,treeentryentity.purpushqty,treeentryentity.inwardept,treeentryentity.warehouse,treeentryentity.location,treeentryentity.rptqty,treeentryentity.stockqty,treeentryentity.seq,treeentryentity.auxptyunit,treeentryentity.auxptyqty,treeentryentity.batchno,treeentryentity.materielinv,treeentryentity.planbaseqty,treeentryentity.baseqty,treeentryentity.id";
    }

    /**
     * Column keys for the order table, in the positional order of the row added in
     * fillTableFromRow. That row supplies values for the first 37 keys, up to separablebaseqty,
     * and gives both orderseq and mftorderentryid the entry id. Reordering this list without
     * changing that row shifts values into the wrong columns.
     */
    public List<String> getMftOrderTableSetterFields() {
        List<String> fieldsList = new ArrayList(50);
        fieldsList.add("orderno");
        fieldsList.add("orderseq");
        fieldsList.add("mftorderentryid");
        fieldsList.add("billtype");
        fieldsList.add("biztype");
        fieldsList.add("transactiontype");
        fieldsList.add("product");
        fieldsList.add("batchno");
        fieldsList.add("orderproducedept");
        fieldsList.add("purorg");
        fieldsList.add("supplier");
        fieldsList.add("unit");
        fieldsList.add("qty");
        fieldsList.add("baseunit");
        fieldsList.add("baseqty");
        fieldsList.add("auxptyunit");
        fieldsList.add("auxptyqty");
        fieldsList.add("manuversion");
        fieldsList.add("bomid");
        fieldsList.add("expendbomtime");
        fieldsList.add("planpreparetime");
        fieldsList.add("planbegintime");
        fieldsList.add("planendtime");
        fieldsList.add("processroute");
        fieldsList.add("routereplace");
        fieldsList.add("planstatus");
        fieldsList.add("taskstatus");
        fieldsList.add("bizstatus");
        fieldsList.add("workcenter");
        fieldsList.add("rptqty");
        fieldsList.add("rptbaseqty");
        fieldsList.add("purpushqty");
        fieldsList.add("inwarqty");
        fieldsList.add("inwarbaseqty");
        fieldsList.add("separableqty");
        fieldsList.add("separableratio");
        fieldsList.add("separablebaseqty");
        fieldsList.add("totalseparableqty");
        fieldsList.add("totalseparableratio");
        fieldsList.add("totalseparablebaseqty");
        fieldsList.add("separatedqty");
        fieldsList.add("separatedratio");
        fieldsList.add("separatedbaseqty");
        return fieldsList;
    }

    /**
     * Column keys for the split table. They match one to one the 35 values of the split row in
     * fillTableFromRow, where splitreason receives 0L and splittype the fixed "O".
     */
    public List<String> getsplitTableSetterFields() {
        List<String> fieldsList = new ArrayList(50);
        fieldsList.add("splitreason");
        fieldsList.add("splitorderno");
        fieldsList.add("splitorderseq");
        fieldsList.add("splitmftorderentryid");
        fieldsList.add("splittype");
        fieldsList.add("splitorg");
        fieldsList.add("splitbilltype");
        fieldsList.add("splitbiztype");
        fieldsList.add("splittransactiontype");
        fieldsList.add("splitproduct");
        fieldsList.add("splitmaterielinv");
        fieldsList.add("splitpurorg");
        fieldsList.add("splitsupplier");
        fieldsList.add("splitproducedept");
        fieldsList.add("splitunit");
        fieldsList.add("splitbatchmode");
        fieldsList.add("splitqty");
        fieldsList.add("splitbatchno");
        fieldsList.add("splitratio");
        fieldsList.add("splitbaseunit");
        fieldsList.add("splitbaseqty");
        fieldsList.add("splitmanuversion");
        fieldsList.add("splitbomid");
        fieldsList.add("splitauxptyunit");
        fieldsList.add("splitauxptyqty");
        fieldsList.add("splitexpendbomtime");
        fieldsList.add("splitplanpreparetime");
        fieldsList.add("splitplanbegintime");
        fieldsList.add("splitplanendtime");
        fieldsList.add("splitprocessroute");
        fieldsList.add("splitroutereplace");
        fieldsList.add("splitworkcenter");
        fieldsList.add("inwardept");
        fieldsList.add("warehouse");
        fieldsList.add("location");
        return fieldsList;
    }

    /**
     * Both loaders only pass the entry id set on to the outsourced-specific query helpers.
     */
    public DynamicObject[] getStockBillCol(Set<Long> mftorderEntryIds) {
        return StockCulUtils.queryOmStocks(mftorderEntryIds);
    }

    public DynamicObject[] getTechBillCol(Set<Long> mftorderEntryIds) {
        return OrderSpliteService.queryOmTechBillcol(mftorderEntryIds);
    }

    /**
     * Writes one row to each table for a single order entry. Quantities in the order unit and the
     * base unit are converted through the material master. The separable quantity becomes the
     * default split quantity and ratio, so a freshly loaded split row proposes splitting
     * everything that can still be split.
     */
    public void fillTableFromRow(TableValueSetter mftorderTablevs, TableValueSetter splitTablevs, DynamicObject mftorderBill, DynamicObject mftorderEntry, DynamicObject techBill, DynamicObject stockBill, Map<Long, BigDecimal> transferMap) {
        String billNo = mftorderBill.getString("billno");
        DynamicObject billtype = mftorderBill.getDynamicObject("billtype");
        DynamicObject org = mftorderBill.getDynamicObject("org");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        // The business type is the transactiontype reference held inside the transaction type
        // object itself.
        DynamicObject bizType = transactiontype.getDynamicObject("transactiontype");
        long mftorderentryid = mftorderEntry.getLong("id");
        DynamicObject material = mftorderEntry.getDynamicObject("material");
        // With no material, the master stays null. It is passed as null to the unit conversions
        // and as the product value.
        DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");
        DynamicObject producedept = mftorderEntry.getDynamicObject("producedept");
        DynamicObject unit = mftorderEntry.getDynamicObject("unit");
        BigDecimal qty = mftorderEntry.getBigDecimal("qty");
        DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
        BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");
        DynamicObject manuversion = mftorderEntry.getDynamicObject("manuversion");
        DynamicObject bomid = mftorderEntry.getDynamicObject("bomid");
        Date expendbomtime = mftorderEntry.getDate("expendbomtime");
        Date planpreparetime = mftorderEntry.getDate("planpreparetime");
        Date planbegintime = mftorderEntry.getDate("planbegintime");
        Date planendtime = mftorderEntry.getDate("planendtime");
        DynamicObject processroute = mftorderEntry.getDynamicObject("processroute");
        DynamicObject routereplace = mftorderEntry.getDynamicObject("routereplace");
        String planstatus = mftorderEntry.getString("planstatus");
        String taskstatus = mftorderEntry.getString("taskstatus");
        String bizstatus = mftorderEntry.getString("bizstatus");
        DynamicObject workcenter = mftorderEntry.getDynamicObject("workcenter");
        DynamicObject inwardept = mftorderEntry.getDynamicObject("inwardept");
        DynamicObject warehouse = mftorderEntry.getDynamicObject("warehouse");
        DynamicObject location = mftorderEntry.getDynamicObject("location");
        DynamicObject auxptyunit = mftorderEntry.getDynamicObject("auxptyunit");
        BigDecimal auxptyqty = mftorderEntry.getBigDecimal("auxptyqty");
        String batchno = mftorderEntry.getString("batchno");
        // Split rows default to batch mode "A" and keep the entry's own batch number.
        String splitbatchmode = "A";
        String splitbatchno = batchno;
        DynamicObject splitmaterielinv = mftorderEntry.getDynamicObject("materielinv");
        BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
        // stockqty is taken as the inward quantity in the base unit and converted to the order
        // unit. This is the opposite direction from rptqty, which is held in the order unit and
        // converted to base.
        BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");
        BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
        BigDecimal inwarqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, inwarbaseqty, unit);
        BigDecimal separableratio = BigDecimal.ZERO;
        // The separable base quantity comes from the outsourced validation rules, using the
        // transfer map and the technics bill. A negative result is clamped to zero, e.g. -5
        // becomes 0, so no split row proposes a negative amount.
        BigDecimal separablebaseqty = OrderSplitValidateService.omCalSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        separablebaseqty = separablebaseqty.compareTo(BigDecimal.ZERO) > 0 ? separablebaseqty : BigDecimal.ZERO;
        BigDecimal separableqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, separablebaseqty, unit);
        // The ratio is a percentage of the order quantity at two decimals, HALF_UP. For example,
        // separableqty 30 of qty 80 gives 3000 / 80 = 37.50. When qty is zero the ratio stays 0
        // instead of dividing by zero.
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            separableratio = separableqty.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
        }

        // The helper reads the base quantity from the entry by property name. So baseqty is set to
        // the separable amount only long enough to get the matching auxiliary quantity, and then
        // the value saved earlier is written back, leaving the entry as loaded.
        mftorderEntry.set("baseqty", separablebaseqty);
        BigDecimal auxptyqtyInSplit = AuxQtyAndUnitHelper.changeUntAndQty(mftorderEntry, masteridObj, auxptyunit, "baseqty", "baseunit", "auxptyunit");
        mftorderEntry.set("baseqty", baseqty);
        DynamicObject purOrg = mftorderEntry.getDynamicObject("purorg");
        DynamicObject supplier = mftorderEntry.getDynamicObject("supplier");
        // Values are positional and follow getMftOrderTableSetterFields. The entry id fills both
        // orderseq and mftorderentryid, and purpushqty is read straight from the entry.
        mftorderTablevs.addRow(new Object[]{billNo, mftorderentryid, mftorderentryid, getPkValue(billtype), getPkValue(bizType), getPkValue(transactiontype), getPkValue(masteridObj), batchno, getPkValue(producedept), getPkValue(purOrg), getPkValue(supplier), getPkValue(unit), qty, getPkValue(baseunit), baseqty, getPkValue(auxptyunit), auxptyqty, getPkValue(manuversion), getPkValue(bomid), expendbomtime, planpreparetime, planbegintime, planendtime, getPkValue(processroute), getPkValue(routereplace), planstatus, taskstatus, bizstatus, getPkValue(workcenter), rptqty, rptbaseqty, mftorderEntry.getBigDecimal("purpushqty"), inwarqty, inwarbaseqty, separableqty, separableratio, separablebaseqty});
        // Values are positional and follow getsplitTableSetterFields. The split quantity, ratio
        // and base quantity all start at the separable amounts, and the auxiliary quantity is left
        // null whenever separableqty is null.
        splitTablevs.addRow(new Object[]{0L, billNo, mftorderentryid, mftorderentryid, "O", getPkValue(org), getPkValue(billtype), getPkValue(bizType), getPkValue(transactiontype), getPkValue(masteridObj), getPkValue(splitmaterielinv), getPkValue(purOrg), getPkValue(supplier), getPkValue(producedept), getPkValue(unit), splitbatchmode, separableqty, splitbatchno, separableratio, getPkValue(baseunit), separablebaseqty, getPkValue(manuversion), getPkValue(bomid), getPkValue(auxptyunit), separableqty == null ? null : auxptyqtyInSplit, expendbomtime, planpreparetime, planbegintime, planendtime, getPkValue(processroute), getPkValue(routereplace), getPkValue(workcenter), getPkValue(inwardept), getPkValue(warehouse), getPkValue(location)});
    }

    /**
     * opName is not used. The check is delegated with the entry passed before the bill.
     */
    public String checkOrderEntryQty(Map<Long, BigDecimal> transferMap, DynamicObject orderBill, DynamicObject orderEntry, DynamicObject techBill, String opName) {
        return OrderSplitValidateService.omCheckOrderEntryQtyNew(orderEntry, orderBill, transferMap, techBill);
    }

    /**
     * Runs after the base binding, so the last setting applied to org and producedept is enabled.
     */
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeBindData(Plugin plugin, EventObject e) {
        super.beforeBindData(plugin, e);
        plugin.getView().setEnable(Boolean.TRUE, "org");
        plugin.getView().setEnable(Boolean.TRUE, "producedept");
    }

    /**
     * The base handling runs first for every picker. Only the splitpurorg and splitsupplier keys
     * get extra handling, and other keys pass through unchanged.
     */
    public <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeF7Select(Plugin plugin, BeforeF7SelectEvent evt) {
        super.beforeF7Select(plugin, evt);
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        switch(source) {
        case "splitpurorg":
            this.beforePurOrgF7Select(evt);
            break;
        case "splitsupplier":
            this.beforeSupplierF7Select(plugin, evt);
        }

    }

    /**
     * After the base class loads the entries, the header produce department is cleared, and org
     * and producedept are enabled, the same pair enabled in beforeBindData.
     */
    protected <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void getMftBillEntry(Plugin plugin, DynamicObject[] orderBillcol, Set<Long> mftorderEntryIds, Map<Long, BigDecimal> transferMap) {
        super.getMftBillEntry(plugin, orderBillcol, mftorderEntryIds, transferMap);
        plugin.getView().getModel().setValue("producedept", null);
        plugin.getView().setEnable(Boolean.TRUE, "org");
        plugin.getView().setEnable(Boolean.TRUE, "producedept");
    }

    /**
     * Restricts the purchase org picker to one selection, but only when it opens as a list; other
     * show parameter types are left as they are.
     */
    private void beforePurOrgF7Select(BeforeF7SelectEvent e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
            listShowParameter.setMultiSelect(false);
        }

    }

    /**
     * The supplier picker reads the purchase org from the same split row as the event. If none is
     * set, the picker is cancelled and a tip asks for the purchase org first. When one is set, the
     * picker opens with no filter added here.
     */
    private <Plugin extends AbstractFormPlugin & ClickListener & RowClickEventListener & BeforeF7SelectListener> void beforeSupplierF7Select(Plugin plugin, BeforeF7SelectEvent event) {
        int row = event.getRow();
        Object value = plugin.getView().getModel().getValue("splitpurorg", row);
        if (value == null) {
            event.setCancel(true);
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择\"采购组织\"。", "OrderSplitOm_1", "mmc-om-business", new Object[0]));
        }

    }
}
