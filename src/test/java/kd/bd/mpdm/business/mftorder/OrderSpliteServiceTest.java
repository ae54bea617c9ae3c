package kd.bd.mpdm.business.mftorder;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderSpliteServiceTest {
    private DynamicObject org;
    private DynamicObject unit;
    private DynamicObject type;

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG1");
        unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        type = save("mpdm_transactproduct", "number", "T1", "versionreq", false, "isprocedure", false);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** 已审核的生产工单，每个数量一行分录 */
    private DynamicObject auditedOrder(int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("billno", "MO-1");
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("transactiontype", type);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        for (int qty : qtys) {
            DynamicObject master = save("bd_material", "number", "M" + qty);
            DynamicObject material = save("bd_materialmftinfo", "masterid", master);
            DynamicObject entry = entries.addNew();
            entry.set("material", material);
            entry.set("materielmasterid", master);
            entry.set("producttype", "C");
            entry.set("unit", unit);
            entry.set("baseunit", unit);
            entry.set("qty", BigDecimal.valueOf(qty));
            entry.set("baseqty", BigDecimal.valueOf(qty));
            entry.set("rptqty", BigDecimal.ZERO);
            entry.set("stockqty", BigDecimal.ZERO);
            entry.set("totalsplitqty", BigDecimal.ZERO);
            entry.set("totalsplitbaseqty", BigDecimal.ZERO);
            entry.set("bizstatus", "A");
            entry.set("taskstatus", "A");
            entry.set("yieldrate", BigDecimal.ONE);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // 拆分转换规则把源分录写入下推分录的 srcsplitbillseq（工单分录F7）；转换的替身只带同名字段，源分录便带上自己
        for (DynamicObject entry : entries) {
            entry.set("srcsplitbillseq", save("pom_mftorder_f7", "id", entry.getPkValue(), "entryseq", entry.get("seq")));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static JSONObject splitRow(DynamicObject entry, int seq, int qty) {
        JSONObject row = new JSONObject();
        row.put("splitmftorderentryid", entry.getPkValue());
        row.put("seq", seq);
        row.put("splitqty", BigDecimal.valueOf(qty));
        row.put("splitbaseqty", BigDecimal.valueOf(qty));
        row.put("splitauxptyqty", BigDecimal.ZERO);
        row.put("splitunit", entry.getDynamicObject("unit").getPkValue());
        row.put("splittype", "P");
        row.put("splitplanbegintime", new Date());
        return row;
    }

    @Test
    public void splitOfAnAuditedOrderWithTwoEntriesMovesTheSplitQuantitiesToNewOrders() {
        DynamicObject order = auditedOrder(10, 8);
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        JSONArray splitData = new JSONArray();
        splitData.add(splitRow(entries.get(0), 1, 4));
        splitData.add(splitRow(entries.get(1), 2, 3));
        JSONObject param = new JSONObject();
        param.put("splitData", splitData);

        JSONObject result = OrderSpliteService.splitMftOrderService(param);

        System.out.println(result);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder");
        DynamicObjectCollection srcEntries = source.getDynamicObjectCollection("treeentryentity");
        assertEquals(0, BigDecimal.valueOf(6).compareTo(srcEntries.get(0).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(srcEntries.get(1).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.valueOf(4).compareTo(srcEntries.get(0).getBigDecimal("totalsplitqty")));
        DynamicObject[] newOrders = BusinessDataServiceHelper.load("pom_mftorder", "id",
            new QFilter[] {new QFilter("id", "!=", order.getPkValue())});
        assertEquals(2, newOrders.length);
    }
}
