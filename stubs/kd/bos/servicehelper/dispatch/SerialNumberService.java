// Stand-in for another application's micro-service (scmc/sbs SerialNumberService), written from
// this project's calls: the call is recorded by DispatchServiceHelper; no serial number has errors
// and handling succeeds.
package kd.bos.servicehelper.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialNumberService {

    public void validateSNByBillDelEntry(String billType, String operate, List<?> billIds, List<?> entryIds) {
    }

    public Map<Object, List<String>> validateSNBySingleBillOperate(String billType, String operate, Object bill) {
        return new HashMap<>();
    }

    public Map<Object, List<String>> validateSNByBillOperate(String billType, String operate, Collection<?> billIds) {
        return new HashMap<>();
    }

    public Map<String, Object> handleSNByBillOperate(String billType, String operate, Collection<?> billIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", Boolean.TRUE);
        return result;
    }
}
