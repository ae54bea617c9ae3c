/*
 * Turns stored flexible auxiliary property records into readable "name:value" text. Each
 * bd_flexauxprop row holds a JSON object in its value field that maps a flexfield key to a stored
 * value. The keys are matched against bd_auxproperty rows by flexfield, and each matched
 * property's value is turned into a display name according to its valuetype. The single-id and
 * batch paths both end in getNameListByAuxPropertyList, which runs one lookup query for each
 * property whose value is not used as stored. Separate helpers read materials that have auxiliary
 * properties enabled and load a full bd_flexauxprop object.
 */
package kd.bd.mpdm.business.helper.auxpty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 辅助属性处理
 */
public class AuxptyProcessor {

    private static final Log logger = LogFactory.getLog(AuxptyProcessor.class);
    private static final String F_BD_MATERIAL = "bd_material";
    /**
     * Columns read by getUseAuxptyByMaterialId, covering the material header and its auxptyentry
     * fields.
     */
    private static final String QUERY_MATERIAL_COLS = "id,isuseauxpty,auxptyentry,auxptyentry.auxpty.id,auxptyentry.iscomcontrol,"
        + "auxptyentry.isaffectinv,auxptyentry.isaffectprice,auxptyentry.isaffectplan";
    private static final String F_BD_FLEXAUXPROP = "bd_flexauxprop";
    private static final String F_BD_AUXPROPERTY = "bd_auxproperty";

    /**
     * 通过物料id获取启用过的辅助属性实体
     * @param materialId 物料id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection getUseAuxptyByMaterialId(long materialId) {
        QFilter filter = new QFilter("id", "=", materialId);
        // Only a material with isuseauxpty set to "1" matches, so a material without auxiliary
        // properties enabled gives an empty collection.
        filter.and("isuseauxpty", "=", "1");
        return QueryServiceHelper.query(F_BD_MATERIAL, QUERY_MATERIAL_COLS,filter.toArray());
    }

    /**
     * 通过bd_flexauxprop辅助属性id获取辅助属性名称
     * @param auxptyId bd_flexauxprop辅助属性id
     * @return 辅助属性名称
     */
    public Auxpty getAuxptyName(long auxptyId) {
        LinkedHashMap<String, String> auxptyValueMap = getFlexAuxpropDataMap(auxptyId);

        // The id is returned as a string. The name is an empty string when the record is missing
        // or none of its properties resolve.
        return new Auxpty(String.valueOf(auxptyId),getFlexAuxpropDataName(auxptyValueMap));
    }

    /**
     * 批量获取辅助属性
     */
    public Map<Long,String> getAuxptyName(List<Long> auxptyIds) {
        // In the batch form the result is keyed by bd_flexauxprop id and holds only ids whose
        // properties produced at least one name.
        Map<Long,String> auxptyValueMap = getFlexAuxpropDataMap(auxptyIds);
        return getFlexAuxpropDataNameList(auxptyValueMap);
    }

    public List<String> getAuxptyNameList(long auxptyId) {
        LinkedHashMap<String, String> auxptyValueMap = getFlexAuxpropDataMap(auxptyId);
        return getFlexAuxpropDataNameList(auxptyValueMap);
    }

    private Map<Long,String> getFlexAuxpropDataNameList(Map<Long,String> auxptyValueMap) {
        Map<Long, String> result = new HashMap<>();
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return result;
        }

        // The first pass gathers the flexfield keys of all records, so bd_auxproperty is queried
        // once for the whole batch.
        List<String> auxpties = new ArrayList<>();
        for (Map.Entry<Long, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            LinkedHashMap<String, String> values = JsonUtil.readValue(auxptyValueEntry.getValue(), LinkedHashMap.class);
            if (values == null || values.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, String> auxptyValue : values.entrySet()) {
                auxpties.add(auxptyValue.getKey());
            }
        }

        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);
        // Indexes the properties by flexfield. If two rows share a flexfield, the first one is
        // kept.
        Map<String, DynamicObject> flexValueMap = auxPropertyList.stream().collect(Collectors.toMap(item -> item.getString("flexfield"),
                item -> item, (first, second) -> first));
        // The second pass parses each record's JSON again and builds that record's names against
        // the shared index.
        for (Map.Entry<Long, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            LinkedHashMap<String, String> values = JsonUtil.readValue(auxptyValueEntry.getValue(), LinkedHashMap.class);
            if (values == null || values.isEmpty()) {
                continue;
            }

            List<DynamicObject> flexProperty = new ArrayList<>(values.size());
            for (Map.Entry<String, String> value : values.entrySet()) {
                // Properties are lined up in JSON key order. A key with no bd_auxproperty row adds
                // null, which getNameListByAuxPropertyList skips.
                flexProperty.add(flexValueMap.get(value.getKey()));
            }

            List<String> nameList = getNameListByAuxPropertyList(flexProperty, values);
            if (nameList != null && nameList.size() > 0) {
                result.put(auxptyValueEntry.getKey(), CollectionUtil.tranSet2String(nameList));
            }
        }

        return result;
    }

    private List<String> getFlexAuxpropDataNameList(LinkedHashMap<String, String> auxptyValueMap) {
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> auxpties = new ArrayList<>(16);
        for (Map.Entry<String, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            auxpties.add(auxptyValueEntry.getKey());
        }

        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);

        // In this single-record path the names follow the order of the bd_auxproperty query
        // result, not the JSON key order. JSON keys without a property row are dropped.
        return getNameListByAuxPropertyList(auxPropertyList, auxptyValueMap);
    }

    /**
     * Builds one "name:value" string for each non-null property, in list order, reading the stored
     * value under the property's flexfield. Valuetype "3" uses the stored string as it is.
     * Valuetype "1" looks up that id in the entity named by the valuesource number, and "2" looks
     * it up in bos_assistantdata_detail. Any other type leaves the value empty. Example: map
     * {"f1":"100"} with property f1 named Size and valuetype "3" gives "Size:100".
     */
    private List<String> getNameListByAuxPropertyList(List<DynamicObject> auxPropertyList, LinkedHashMap<String, String> auxptyValueMap) {
        List<String> nameList = new ArrayList<>(8);
        if (CollectionUtil.isNull(auxPropertyList) || auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return nameList;
        }
        for (DynamicObject auxProperty : auxPropertyList) {
            if (auxProperty == null) {
                continue;
            }

            String auxPropertyName = auxProperty.getString("name");
            String valueName = "";
            String valueType = auxProperty.getString("valuetype");
            String flexField = auxProperty.getString("flexfield");

            if("3".equalsIgnoreCase(valueType)) {
                valueName = auxptyValueMap.get(flexField);
            } else {
                BasedataEntityType sourceType = null;
                if("1".equalsIgnoreCase(valueType)) {
                    DynamicObject valueSource = auxProperty.getDynamicObject("valuesource");
                    sourceType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource.getString("number"));
                } else if("2".equalsIgnoreCase(valueType)) {
                    sourceType = (BasedataEntityType)EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
                }
                // If no source type was chosen, or the lookup finds no row, the entry is still
                // added with an empty value, such as "Size:".
                if(sourceType != null) {
                    QFilter filters = new QFilter("id", "=", auxptyValueMap.get(flexField));
                    DynamicObject dataEntity = getValueSource(sourceType.getName(), filters.toArray());
                    if(dataEntity != null) {
                        valueName = dataEntity.getString("name");
                    }
                }
            }

            nameList.add(String.format("%s:%s", auxPropertyName, valueName));
        }

        return nameList;
    }

    private String getFlexAuxpropDataName(LinkedHashMap<String, String> auxptyValueMap) {
        if (auxptyValueMap == null || auxptyValueMap.isEmpty()) {
            return "";
        }

        List<String> auxpties = new ArrayList<>(16);
        for (Map.Entry<String, String> auxptyValueEntry : auxptyValueMap.entrySet()) {
            auxpties.add(auxptyValueEntry.getKey());
        }

        DynamicObjectCollection auxPropertyList = getAuxPropertyListByFlexfield(auxpties);

        List<String> nameList =  getNameListByAuxPropertyList(auxPropertyList, auxptyValueMap);
        // An empty name list gives "", the same result as a missing record.
        if (nameList != null && nameList.size() != 0) {
            return CollectionUtil.tranSet2String(nameList);
        } else {
            return "";
        }
    }

    private DynamicObject getValueSource(String name, QFilter[] filters) {
        return ORM.create().queryOne(name, filters);
    }

    public DynamicObjectCollection getAuxPropertyListByFlexfield(List<String> auxpties) {
        // Returns the property definitions for the given flexfield keys, in the order the query
        // returns them.
        QFilter apFilters = new QFilter("flexfield", "in", auxpties);

        return ORM.create().query(F_BD_AUXPROPERTY, apFilters.toArray());
    }

    public Map<Long,String> getFlexAuxpropDataMap(List<Long> auxptyIds) {
        QFilter filters = new QFilter("id", "in", auxptyIds);
        DynamicObjectCollection auxptyList = ORM.create().query(F_BD_FLEXAUXPROP, filters.toArray());
        if (auxptyList == null) {
            return new LinkedHashMap<>();
        }

        // Maps each id to its raw JSON value string, which callers still have to parse. Rows that
        // share an id keep the first value.
        Map<Long, String> auxptyMap = auxptyList.stream().collect(Collectors.toMap(item -> item.getLong("id"),
                item -> item.getString("value"),
                (first, second) -> first));

        return auxptyMap;
    }

    /**
     * 通过bd_flexauxprop辅助属性id获取辅助属性值映射Map
     * @param auxptyId bd_flexauxprop辅助属性id
     * @return 辅助属性映射Map<String, String> key：flexfield value：value
     */
    public LinkedHashMap<String, String> getFlexAuxpropDataMap(long auxptyId) {
        QFilter filters = new QFilter("id", "=", auxptyId);
        DynamicObject auxpty = ORM.create().queryOne(F_BD_FLEXAUXPROP, filters.toArray());
        // Only a missing record gives the empty map here. A found record returns whatever its
        // value JSON parses to.
        if (auxpty == null) {
            return new LinkedHashMap<>();
        }

        return JsonUtil.readValue(auxpty.getString("value"), LinkedHashMap.class);
    }

    public DynamicObject getAuxptyDynamicObject(long auxptyId) {
        DynamicObject auxpty = null;

        // Load failures are logged as warnings and not rethrown, so callers get null whenever
        // loading throws.
        try {
            auxpty =  BusinessDataServiceHelper.loadSingle(auxptyId, F_BD_FLEXAUXPROP);
        } catch (Exception e) {
            logger.warn(e);
        }

        return auxpty;
    }
}
