package kd.bd.mpdm.business.lotmain;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PlainFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.dispatch.LotMainFileService;

public class MftOrderSelectLotMainTest {

    /** The lot main file service of a configured lot main file: gives what the test sets. */
    public static class ConfiguredLotService extends LotMainFileService {
        private final Map<String, Map<String, Map<String, Long>>> matches = new HashMap<>();
        private String called;

        @Override
        public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billEntity, String entryEntity,
            DynamicObject bill, String lotNumField) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("msmod_lotmainfileconfig");
            config.set("lotidfield", "lot");
            return Collections.singleton(config);
        }

        @Override
        public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotNumField) {
            return new QFilter("number", "=", entry.getString("batchno"));
        }

        @Override
        public Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billEntity, String operate,
            DynamicObject bill) {
            called = "single";
            return matches;
        }

        @Override
        public Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billEntity, String operate,
            List<Long> billIds) {
            called = "ids";
            return matches;
        }
    }

    private final ConfiguredLotService service = new ConfiguredLotService();

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @After
    public void tearDown() {
        DispatchServiceHelper.register("mpscmm", "mscommon", "LotMainFileService", new LotMainFileService());
    }

    private static void enableLotMainFile() {
        save("sbs_scmcapplevelparam", "INV0003", true);
    }

    private static DynamicObject order() {
        DynamicObject lotMaterial = save("bd_materialinventoryinfo", "enablelot", true);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        for (Object[] v : new Object[][] {{lotMaterial, "L1"}, {lotMaterial, ""}, {null, "L3"}, {lotMaterial, "L4"}}) {
            DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("materielinv", v[0]);
            row.set("batchno", v[1]);
        }
        return save(order);
    }

    @Test
    public void lotListIsShownOnlyWhenLotMainFileIsUsedAndConfigured() {
        DynamicObject order = order();
        PlainFormView view = new PlainFormView(new PlainDataModel(order));
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        assertFalse(MftOrderSelectLotMain.isUseLotMainFile());
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        assertEquals(1, view.tips.size());

        enableLotMainFile();
        assertTrue(MftOrderSelectLotMain.isUseLotMainFile());
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        assertTrue(view.forms.isEmpty()); // the stand-in service: no configuration

        DispatchServiceHelper.register("mpscmm", "mscommon", "LotMainFileService", service);
        ((PlainDataModel) view.getModel()).setEntryCurrentRowIndex("treeentryentity", 3);
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        FormShowParameter shown = view.forms.get(0);
        assertEquals("mpdm_selectlot", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("lot", shown.getCustomParams().get("lotidfield"));
        assertEquals("treeentryentity.batchno", shown.getCustomParams().get("lotnumField"));
        assertTrue(((String) shown.getCustomParams().get("filter")).contains("L4"));
        assertEquals(plugin, shown.getCloseCallBack().getPlugin());
    }

    @Test
    public void matchedLotsAreSetOnEntriesWithLotMaterialAndBatchNo() {
        DynamicObject lot = save("bd_lot");
        DispatchServiceHelper.register("mpscmm", "mscommon", "LotMainFileService", service);
        Map<String, Map<String, Long>> entries = new HashMap<>();
        for (int seq = 1; seq <= 4; seq++) {
            entries.put("treeentryentity." + seq, Collections.singletonMap("lot", (Long) lot.getPkValue()));
        }
        service.matches.put("MO-1", entries);

        DynamicObject order = MemoryStore.load("pom_mftorder", order().getPkValue());
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order}, "save", "treeentryentity");
        assertEquals("ids", service.called);
        List<DynamicObject> rows = order.getDynamicObjectCollection("treeentryentity");
        assertEquals(lot.getPkValue(), rows.get(0).getDynamicObject("lot").getPkValue());
        assertNull(rows.get(1).get("lot")); // no batch no
        assertNull(rows.get(2).get("lot")); // no material
        assertEquals(lot.getPkValue(), rows.get(3).getDynamicObject("lot").getPkValue());

        // a changed batch no or a new bill is matched as it stands
        rows.get(0).set("batchno", "L9");
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order}, "save", "treeentryentity");
        assertEquals("single", service.called);
        service.called = null;
        DynamicObject unchanged = MemoryStore.load("pom_mftorder", order.getPkValue());
        unchanged.getDynamicObjectCollection("treeentryentity").get(0).set("batchno", "L1");
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {unchanged}, "save", "treeentryentity");
        assertEquals("ids", service.called);
        DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        unsaved.set("billno", "MO-2");
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {unsaved}, "save", "treeentryentity");
        assertEquals("single", service.called);
    }

    @Test
    public void lotOfAnotherMaterialIsAnErrorNamingTheRows() {
        DispatchServiceHelper.register("mpscmm", "mscommon", "LotMainFileService", service);
        Map<String, Map<String, Long>> entries = new HashMap<>();
        entries.put("treeentryentity.1", Collections.singletonMap("lot", -1L));
        entries.put("treeentryentity.4", Collections.singletonMap("lot", -1L));
        service.matches.put("MO-1", entries);
        try {
            MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order()}, "save", "treeentryentity");
            fail();
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("MO-1treeentryentity第[1, 4]行."));
        }
    }
}
