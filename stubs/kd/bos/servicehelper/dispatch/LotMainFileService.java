// Stand-in for another application's micro-service (mpscmm/mscommon LotMainFileService), written
// from this project's calls: the call is recorded by DispatchServiceHelper; no lot main file is
// configured, so there is nothing to match and no filter.
package kd.bos.servicehelper.dispatch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class LotMainFileService {

    public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billEntity, String entryEntity,
        DynamicObject bill, String lotNumField) {
        return Collections.emptySet();
    }

    public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotNumField) {
        return null;
    }

    public Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billEntity, String operate,
        DynamicObject bill) {
        return Collections.emptyMap();
    }

    public Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billEntity, String operate,
        List<Long> billIds) {
        return Collections.emptyMap();
    }
}
