/*
 * Drives the order split screen without a real client. order saves an audited production or
 * outsourcing order with one open entry. open builds the split form's data model, declares the
 * base-data and quantity fields on its rows, and passes the selected order entry in custom
 * parameters as if the screen were opened from the order list. OrderSplitFactory then chooses the
 * split view, whose beforeBindData fills the order and split rows. Tests imitate user edits
 * through change, which sets a value and then raises propertyChanged by hand. They read the
 * results back from the model and from PlainFormView's recorded tips and opened forms.
 */
package kd.bd.mpdm.business.ordersplit;

import static kd.bd.mpdm.business.TestData.auditedOrder;
import static kd.bd.mpdm.business.TestData.openEntry;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.mftorder.MyTaskSplitOrder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.PlainFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderSplitViewTest {
    /** 拆单界面的表单插件：界面事件交给工厂给出的拆单视图 */
    static class SplitFormPlugin extends AbstractFormPlugin
        implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    }

    private DynamicObject org;
    /**
     * Set by open and used by change and the tests, so open must run before any edit is simulated.
     */
    private AbstractOrderSplit view;
    private DynamicObject unit;

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG1");
        unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
    }

    /**
     * doneField names the quantity already handled on the entry, for example rptqty for production
     * orders or purpushqty for outsourcing. purpushqty is zeroed first, so when doneField is
     * itself purpushqty the next line overwrites that zero.
     */
    private DynamicObject order(String entity, int qty, String doneField, int done) {
        DynamicObject type = save("mpdm_transactproduct", "number", "T1", "isprocedure", false,
            "transactiontype", save("bd_biztype", "number", "B1"));
        DynamicObject master = save("bd_material", "number", "M1");
        DynamicObject bill = auditedOrder(entity, "MO-1", org, type);
        DynamicObject entry = openEntry(bill, master, unit, qty);
        entry.set("purpushqty", BigDecimal.ZERO);
        entry.set(doneField, BigDecimal.valueOf(done));
        save(bill);
        return bill;
    }

    /** 拆单表单元数据中分录的基础资料字段（字段名、基础资料实体成对给出）；数量字段见 open */
    private static void declareBaseData(DynamicObject form, String entry, String... fieldsAndEntities) {
        // Arguments are read in pairs, field name at i and entity at i + 1; an odd count would
        // index past the end of the array.
        DynamicObjectType rowType = form.getDynamicObjectCollection(entry).getDynamicObjectType();
        for (int i = 0; i < fieldsAndEntities.length; i += 2) {
            rowType.learn(fieldsAndEntities[i], BusinessDataServiceHelper.newDynamicObject(fieldsAndEntities[i + 1]));
        }
    }

    /** 从工单列表打开拆单界面（带入选中的工单分录） */
    private SplitFormPlugin open(String formId, DynamicObject order) {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject(formId);
        declareBaseData(form, "treeentryentity", "product", "bd_material", "unit", "bd_measureunits",
            "baseunit", "bd_measureunits");
        declareBaseData(form, "spittreeentryentity", "splitproduct", "bd_material", "splitunit", "bd_measureunits",
            "splitbaseunit", "bd_measureunits", "splitauxptyunit", "bd_measureunits", "splitproducedept", "bos_org",
            "inwardept", "bos_org", "warehouse", "bd_warehouse", "location", "bd_location",
            "splitworkcenter", "bd_workcentre", "splitreason", "bd_reasoncode");
        DynamicObjectType orderRowType = form.getDynamicObjectCollection("treeentryentity").getDynamicObjectType();
        // These order-row quantity and ratio fields are declared with a zero BigDecimal before any
        // value is set on them.
        for (String qtyField : new String[] {"totalseparableqty", "totalseparableratio", "totalseparablebaseqty",
            "separatedqty", "separatedratio", "separatedbaseqty"}) {
            orderRowType.learn(qtyField, BigDecimal.ZERO);
        }
        form.set("org", org);
        form.set("splitlimit", 100);
        SplitFormPlugin plugin = new SplitFormPlugin();
        PlainFormView formView = new PlainFormView(new PlainDataModel(form));
        plugin.setView(formView);
        Object entryId = order.getDynamicObjectCollection("treeentryentity").get(0).getPkValue();
        // These two parameters make the view take the path for a screen opened from the order
        // list. The selected rows are passed as a bracketed list of the single entry id, for
        // example "[123]".
        formView.getFormShowParameter().setCustomParam("isFromMftOrderBill", "true");
        formView.getFormShowParameter().setCustomParam("billSelectRowList", "[" + entryId + "]");
        // The view depends on the form id; the outsourcing test checks that om_ordersplit yields
        // OrderSplitOm.
        view = OrderSplitFactory.getOrderSplit(formId);
        // beforeBindData is called directly with no event; it is the step that fills both entry
        // grids from the selected order entry.
        view.beforeBindData(plugin, null);
        return plugin;
    }

    @Test
    public void productionSplitViewOffersTheUnreportedQuantity() {
        SplitFormPlugin plugin = open("pom_ordersplit", order("pom_mftorder", 10, "rptqty", 3));

        DynamicObject orderRow = plugin.getView().getModel().getEntryRowEntity("treeentryentity", 0);
        DynamicObject splitRow = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", 0);
        // The order has 10 ordered and 3 reported, so 10 - 3 = 7 is separable, and the single
        // split row starts with type "P" and the full 7.
        assertEquals(0, BigDecimal.valueOf(7).compareTo(orderRow.getBigDecimal("separableqty")));
        assertEquals("P", splitRow.getString("splittype"));
        assertEquals(0, BigDecimal.valueOf(7).compareTo(splitRow.getBigDecimal("splitqty")));
        assertEquals(0, BigDecimal.valueOf(7).compareTo(orderRow.getBigDecimal("totalseparableqty")));
    }

    /** 用户在拆分明细第一行改拆分数量：先改值，再发值改变事件 */
    private void changeSplitQty(SplitFormPlugin plugin, int newQty) {
        change(plugin, "splitqty", BigDecimal.valueOf(newQty));
    }

    /** 用户在拆分明细第一行改一个字段（null 为清空）：先改值，再发值改变事件 */
    private void change(SplitFormPlugin plugin, String field, Object newValue) {
        // The old value is read before setValue so that the ChangeData carries both old and new
        // values for row 0, as a real edit would.
        IDataModel model = plugin.getView().getModel();
        Object old = model.getValue(field, 0);
        model.setValue(field, newValue, 0);
        DynamicObjectType rowType = model.getEntryEntity("spittreeentryentity").getDynamicObjectType();
        view.propertyChanged(plugin, new PropertyChangedArgs(rowType.getProperty(field),
            new ChangeData[] {new ChangeData(0, newValue, old)}));
    }

    private static BigDecimal value(SplitFormPlugin plugin, String field) {
        // Trailing zeros are stripped so that a stored 4.00 equals new BigDecimal("4"), because
        // BigDecimal.equals compares scale.
        return ((BigDecimal) plugin.getView().getModel().getValue(field, 0)).stripTrailingZeros();
    }

    @Test
    public void splitQuantityBeyondTheSeparableQuantityIsRefusedAndAValidOneSetsRatioAndTotal() {
        SplitFormPlugin plugin = open("pom_ordersplit", order("pom_mftorder", 10, "rptqty", 3));
        PlainFormView formView = (PlainFormView) plugin.getView();

        // 9 is more than the 7 separable, so the view must show the limit tip and put the split
        // quantity back to 7.
        changeSplitQty(plugin, 9);
        assertTrue(formView.tips.get(0), formView.tips.get(0).contains("合计拆分数量不能超过可拆分数量"));
        assertEquals(new BigDecimal("7"), value(plugin, "splitqty"));

        // 4 out of the ordered 10 gives a ratio of 40; the tip count stays at 1, so a valid
        // quantity adds no tip.
        changeSplitQty(plugin, 4);
        assertEquals(1, formView.tips.size());
        assertEquals(0, BigDecimal.valueOf(40).compareTo(value(plugin, "splitratio")));
        assertEquals(new BigDecimal("4"), value(plugin, "totalseparableqty"));
    }

    @Test
    public void clearingASplitFieldLeavesLaterChangesHandled() {
        SplitFormPlugin plugin = open("pom_ordersplit", order("pom_mftorder", 10, "rptqty", 3));

        change(plugin, "splitqty", null);
        changeSplitQty(plugin, 4);
        // toPlainString is needed because a stripped 40 is 4E+1, and its plain form is "40".
        assertEquals("40", value(plugin, "splitratio").toPlainString());
        assertEquals("4", value(plugin, "totalseparableqty").toPlainString());

        // Each cleared field is null when the next change is handled, yet the ratio is still
        // worked out: 5 of 10 gives 50, and later 3 of 10 gives 30.
        change(plugin, "splittype", null);
        changeSplitQty(plugin, 5);
        assertEquals("50", value(plugin, "splitratio").toPlainString());

        change(plugin, "splitratio", null);
        changeSplitQty(plugin, 3);
        assertEquals("30", value(plugin, "splitratio").toPlainString());
        assertEquals("3", value(plugin, "totalseparableqty").toPlainString());
    }

    @Test
    public void outsourcingSplitViewOffersWhatIsNotPushedToPurchase() {
        // 10 ordered minus 6 already pushed to purchase leaves 4, and the split row is typed "O".
        SplitFormPlugin plugin = open("om_ordersplit", order("om_mftorder", 10, "purpushqty", 6));

        assertTrue(view instanceof OrderSplitOm);
        DynamicObject splitRow = plugin.getView().getModel().getEntryRowEntity("spittreeentryentity", 0);
        assertEquals("O", splitRow.getString("splittype"));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(splitRow.getBigDecimal("splitqty")));
    }

    @Test
    public void createOrderBillNeedsSelectedRowsWithAQuantity() {
        SplitFormPlugin plugin = open("pom_ordersplit", order("pom_mftorder", 10, "rptqty", 3));
        PlainFormView formView = (PlainFormView) plugin.getView();
        // No grid rows are selected yet, so the operation must be cancelled.
        BeforeDoOperationEventArgs nothingSelected = new BeforeDoOperationEventArgs(new FormOperate("createorderbill"));
        view.beforeDoOperation(plugin, nothingSelected);
        assertTrue(nothingSelected.isCancel());

        // A selected row with a zero split quantity also cancels. Its tip is expected at index 1,
        // after the tip from the first cancel.
        plugin.getView().getModel().setValue("splitqty", BigDecimal.ZERO, 0);
        ((EntryGrid) plugin.getView().getControl("spittreeentryentity")).selectRows(0);
        BeforeDoOperationEventArgs noQty = new BeforeDoOperationEventArgs(new FormOperate("createorderbill"));
        view.beforeDoOperation(plugin, noQty);
        assertTrue(noQty.isCancel());
        assertTrue(formView.tips.get(1), formView.tips.get(1).contains("没有填写拆分数量"));
    }

    @Test
    public void afterTheSplitTaskTheSplitRowIsClearedAndTheSeparatedQuantityShown() {
        DynamicObject order = order("pom_mftorder", 10, "rptqty", 3);
        SplitFormPlugin plugin = open("pom_ordersplit", order);
        changeSplitQty(plugin, 4);
        IDataModel model = plugin.getView().getModel();
        ((EntryGrid) plugin.getView().getControl("spittreeentryentity")).selectRows(0);

        // 生成工单：后台任务按页面拆分，结果写入页面缓存，进度窗口关闭后回到拆单界面
        new MyTaskSplitOrder(RequestContext.get(), plugin.getView().getPageId(),
            Collections.singletonList(model.getEntryRowEntity("spittreeentryentity", 0)),
            model.getEntryEntity("treeentryentity")).run();
        view.closedCallBack(plugin, new ClosedCallBackEvent(plugin, "progressbarap", null));

        // Afterwards the split rows are gone, the order row shows 4 separated, and the split log
        // form has been opened. The source order's entry quantity drops from 10 to 10 - 4 = 6.
        assertEquals(0, model.getEntryRowCount("spittreeentryentity"));
        assertEquals(new BigDecimal("4"), value(plugin, "separatedqty"));
        PlainFormView formView = (PlainFormView) plugin.getView();
        assertEquals("pom_ordersplitlog", formView.forms.get(0).getFormId());
        DynamicObject source = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder");
        assertEquals(new BigDecimal("6"),
            source.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty").stripTrailingZeros());
    }
}
