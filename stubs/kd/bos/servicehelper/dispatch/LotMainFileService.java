// Stand-in for another application's micro-service (mpscmm/mscommon LotMainFileService), written
// from this project's calls: the call is recorded by DispatchServiceHelper. It answers from what is
// stored: a bill's lot main file configuration is an msmod_lotmainfileconfig object (billentity,
// lotnumfield "entry.batchfield", lotidfield, materialfield: the path from the entry row to its
// material), and a lot is a bd_lot object (number, material). A batch number of no stored lot is
// left alone (no lot is made here).
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LotMainFileService {
    private static final String CONFIG = "msmod_lotmainfileconfig";

    public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billEntity, String entryEntity,
        DynamicObject bill, String lotNumField) {
        return new HashSet<>(QueryServiceHelper.query(CONFIG, "billentity,lotnumfield,lotidfield,materialfield",
            new QFilter("billentity", "=", billEntity).and("lotnumfield", "=", lotNumField).toArray()));
    }

    public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotNumField) {
        return new QFilter("number", "=", entry.getString(lotNumField.substring(lotNumField.indexOf('.') + 1)));
    }

    /** bill no → "entry.seq" → lot id field → the lot of the row's batch number (-1: only for another material). */
    public Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billEntity, String operate,
        DynamicObject bill) {
        Map<String, Map<String, Map<String, Long>>> matches = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query(CONFIG, "lotnumfield,lotidfield,materialfield",
            new QFilter("billentity", "=", billEntity).toArray())) {
            String[] lotNumField = config.getString("lotnumfield").split("\\.");
            for (DynamicObject entry : bill.getDynamicObjectCollection(lotNumField[0])) {
                String batchNo = entry.getString(lotNumField[1]);
                if (batchNo == null || batchNo.isEmpty()) {
                    continue;
                }
                Object material = QFilter.pathValues(entry, config.getString("materialfield"), null).get(0);
                Long lotId = null;
                for (DynamicObject lot : QueryServiceHelper.query("bd_lot", "id,material",
                    new QFilter("number", "=", batchNo).toArray())) {
                    if (QFilter.eq(lot.get("material"), material)) {
                        lotId = lot.getLong("id");
                    } else if (lotId == null) {
                        lotId = -1L;
                    }
                }
                if (lotId != null) {
                    matches.computeIfAbsent(bill.getString("billno"), k -> new HashMap<>())
                        .computeIfAbsent(lotNumField[0] + "." + entry.get("seq"), k -> new HashMap<>())
                        .put(config.getString("lotidfield"), lotId);
                }
            }
        }
        return matches;
    }

    public Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billEntity, String operate,
        List<Long> billIds) {
        Map<String, Map<String, Map<String, Long>>> matches = new HashMap<>();
        for (Long billId : billIds) {
            matches.putAll(genLotBySingleOperate(billEntity, operate, MemoryStore.load(billEntity, billId)));
        }
        return matches;
    }
}
