// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A push makes, for each selected source bill in the store, a target object of the target entity
// with the source's same-named head and entry fields (only the selected rows of an entry when rows
// are selected), new ids, and head field sourcebillid naming the source; it records the
// source-to-target link in BFTrackerServiceHelper.LINKS. The targets are not saved.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        // source bill id -> selected entry row ids (empty: the whole bill), and the entry they are in
        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        Map<Object, String> entryKeys = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> rows = selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(MemoryStore.toId(row.getEntryPrimaryKeyValue()));
                entryKeys.put(row.getPrimaryKeyValue(), row.getEntryEntityKey());
            }
        }
        for (Map.Entry<Object, Set<Object>> one : selected.entrySet()) {
            DynamicObject source = MemoryStore.load(args.getSourceEntityNumber(), one.getKey());
            if (source == null) {
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (String name : source.valueNames()) {
                Object value = source.get(name);
                if (value instanceof DynamicObjectCollection) {
                    boolean onlySelected = !one.getValue().isEmpty()
                        && (entryKeys.get(one.getKey()) == null || name.equals(entryKeys.get(one.getKey())));
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (!onlySelected || one.getValue().contains(MemoryStore.toId(row.getPkValue()))) {
                            DynamicObject copy = MemoryStore.copy(row);
                            DynamicObject targetRow = rows.addNew();
                            for (String field : copy.valueNames()) {
                                targetRow.set(field, copy.get(field));
                            }
                            targetRow.set("id", MemoryStore.nextId());
                        }
                    }
                } else if (!"id".equals(name)) {
                    target.set(name, value);
                }
            }
            target.set("id", MemoryStore.nextId());
            target.set("sourcebillid", source.getPkValue());
            BFTrackerServiceHelper.LINKS.add(new Object[] {args.getSourceEntityNumber(), MemoryStore.toId(source.getPkValue()),
                args.getTargetEntityNumber(), MemoryStore.toId(target.getPkValue())});
            result.getTargets().add(target);
        }
        return result;
    }

    /** A push whose targets are saved. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
        return result;
    }
}
