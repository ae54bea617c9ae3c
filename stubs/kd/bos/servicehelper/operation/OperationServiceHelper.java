// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// "save" and "delete" act on the store; "submit", "audit" and "unaudit" set billstatus to B, C
// and A and save; any other operation succeeds. Every call is recorded in CALLS.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    /** operation key, entity name and the primary keys, one entry a call */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
            : "unaudit".equals(operationKey) ? "A" : null;
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if ("delete".equals(operationKey)) {
                MemoryStore.delete(entityName, obj.getPkValue());
            } else if ("save".equals(operationKey) || status != null) {
                if (status != null) {
                    obj.set("billstatus", status);
                }
                MemoryStore.save(obj);
            }
            pks.add(obj.getPkValue());
        }
        result.getSuccessPkIds().addAll(pks);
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
