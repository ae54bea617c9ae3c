// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// "save" and "delete" act on the store; "submit", "audit" and "unaudit" set billstatus to B, C
// and A and save; any other operation succeeds. A bill that FAILING names for the operation fails
// as a validator would fail it: it is left as it is, and the result carries its error with its
// primary key instead of listing it as a success. Every call is recorded in CALLS.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    /** operation key, entity name and the primary keys, one entry a call */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    /** operation key to the primary keys of the bills it fails, each with its error message; a test fills and clears it */
    public static final Map<String, Map<Object, String>> FAILING = new ConcurrentHashMap<>();

    /**
     * The option is ignored here, unlike the platform, which reads its variables during the
     * operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
            : "unaudit".equals(operationKey) ? "A" : null;
        List<Object> pks = new ArrayList<>();
        List<Object> successPks = new ArrayList<>();
        Map<Object, String> failing = FAILING.getOrDefault(operationKey, Collections.emptyMap());
        for (DynamicObject obj : dataEntities) {
            String error = obj.getPkValue() == null ? null : failing.get(obj.getPkValue());
            if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo(error);
                info.setPkValue(obj.getPkValue());
                result.getAllErrorOrValidateInfo().add(info);
                result.setMessage(error);
                pks.add(obj.getPkValue());
                continue;
            }
            if ("delete".equals(operationKey)) {
                MemoryStore.delete(entityName, obj.getPkValue());
            } else if ("save".equals(operationKey) || status != null) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
                MemoryStore.save(obj);
            }
            pks.add(obj.getPkValue());
            successPks.add(obj.getPkValue());
        }
        result.getSuccessPkIds().addAll(successPks);
        CALLS.add(new Object[] {operationKey, entityName, pks.toArray()});
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
        OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(entityName, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(operationKey, entityName, objs.toArray(new DynamicObject[0]), option);
    }
}
