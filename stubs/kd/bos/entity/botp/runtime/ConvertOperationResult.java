// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the target objects a push made (not yet saved), with its message and reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return true;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The made target objects (the push adds them here). */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refrencedataProvider,
        DynamicObjectType targetType) {
        refrencedataProvider.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }

    /** Targets are not held in page caches here: always empty. */
    public List<String> getCachePageIds() {
        return new ArrayList<>();
    }

    /** The ids of the made target objects. */
    public List<Object> getTargetBillIds() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject target : targets) {
            ids.add(target.getPkValue());
        }
        return ids;
    }
}
