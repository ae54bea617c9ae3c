// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A push makes, for each selected source bill in the store, a target object of the target entity
// with the source's same-named head and entry fields (only the selected rows of an entry when rows
// are selected) and new ids; then applies the field mappings of the rule named in the push, read from
// src/main/resources/mpdm-convert-rules.txt; writes the link rows the platform writes on targets
// (billhead_lk on the head, <entry>_lk on each entry row: _stableid, _sbillid, _sid) and records the
// source-to-target link in BFTrackerServiceHelper.LINKS. The targets are not saved.
package kd.bos.servicehelper.botp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
    /** rule id -> its mappings: target field, source field and what the target holds (or null) */
    private static final Map<String, List<String[]>> RULES = new LinkedHashMap<>();

    static {
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/mpdm-convert-rules.txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 3 && !parts[0].startsWith("#")) {
                        RULES.computeIfAbsent(parts[0], k -> new ArrayList<>())
                            .add(new String[] {parts[1], parts[2], parts.length > 3 ? parts[3] : null});
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        List<String[]> mappings = RULES.getOrDefault(args.getRuleId(), new ArrayList<>());
        String sourceEntity = args.getSourceEntityNumber();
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
            DynamicObject source = MemoryStore.load(sourceEntity, one.getKey());
            if (source == null) {
                continue;
            }
            Long sourceId = MemoryStore.toId(source.getPkValue());
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (String name : source.valueNames()) {
                Object value = source.get(name);
                if (name.endsWith("_lk")) {
                    continue;
                }
                if (value instanceof DynamicObjectCollection) {
                    boolean onlySelected = !one.getValue().isEmpty()
                        && (entryKeys.get(one.getKey()) == null || name.equals(entryKeys.get(one.getKey())));
                    long tableId = ConvertMetaServiceHelper.loadTableDefine(sourceEntity, name).getTableId();
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (!onlySelected || one.getValue().contains(MemoryStore.toId(row.getPkValue()))) {
                            DynamicObject copy = MemoryStore.copy(row);
                            DynamicObject targetRow = rows.addNew();
                            for (String field : copy.valueNames()) {
                                targetRow.set(field, copy.get(field));
                            }
                            targetRow.set("id", MemoryStore.nextId());
                            map(mappings, name + ".", row, targetRow);
                            link(targetRow, name + "_lk", tableId, sourceId, MemoryStore.toId(row.getPkValue()));
                        }
                    }
                } else if (!"id".equals(name)) {
                    target.set(name, value);
                }
            }
            target.set("id", MemoryStore.nextId());
            map(mappings, "", source, target);
            link(target, "billhead_lk", ConvertMetaServiceHelper.loadMainTableDefine(sourceEntity).getTableId(),
                sourceId, sourceId);
            BFTrackerServiceHelper.LINKS.add(new Object[] {sourceEntity, sourceId,
                args.getTargetEntityNumber(), MemoryStore.toId(target.getPkValue())});
            result.getTargets().add(target);
        }
        return result;
    }

    /** The one link row on the target (head or entry row) to the source row it came from. */
    private static void link(DynamicObject target, String lk, long sTableId, Long sBillId, Long sId) {
        DynamicObjectCollection links = target.getDynamicObjectCollection(lk);
        links.clear();
        DynamicObject link = links.addNew();
        link.set(lk + "_stableid", sTableId);
        link.set(lk + "_sbillid", sBillId);
        link.set(lk + "_sid", sId);
    }

    /** The rule's mappings of the head (prefix "") or of an entry ("entry.") from a source to a target. */
    private static void map(List<String[]> mappings, String prefix, DynamicObject source, DynamicObject target) {
        for (String[] mapping : mappings) {
            String targetField = mapping[0].substring(mapping[0].indexOf('.') + 1);
            if (!mapping[0].equals(prefix + targetField) || !mapping[1].startsWith(prefix)) {
                continue;
            }
            Object value = source.get(mapping[1].substring(prefix.length()));
            if ("text".equals(mapping[2])) {
                value = value == null ? "" : value.toString();
            } else if (mapping[2] != null && value != null) {
                DynamicObject ref = MemoryStore.load(mapping[2], value);
                if (ref == null) {
                    ref = BusinessDataServiceHelper.newDynamicObject(mapping[2]);
                    ref.set("id", value);
                }
                value = ref;
            }
            target.set(targetField, value);
        }
    }

    /** A push whose targets are saved. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
        return result;
    }
}
