/*
 * Reads serial-number settings for business bills: dimension records from bd_sndimension and
 * per-bill configurations from sbs_snbillconfig, turned into plain sets, lists and maps. A caller
 * usually loads the enabled configurations for a bill type and entry, matches bills against each
 * configuration's stored JSON filter, then reads column mappings, status sets and operation
 * attributes from the matched configuration. A filter is applied either as a database query
 * condition (parseBillFilter) or as an expression evaluated on an in-memory bill
 * (isDynamicObjectMatchCfg). getCfgOpeAttrMap builds the attribute map that getSnStatusBySubmit
 * and getInvCounterEntity read back by key, so those keys must stay in step. Multi-select values
 * are stored as comma-wrapped strings and parsed by dropping the first and last character and
 * splitting on commas.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.consts.model.InvCounterEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every method is static and keeps no state of its own; the constant below is the only shared
 * value.
 */
public class SNBillConfigHelper {

    /**
     * A stored check range equal to this value is handled like an empty one, so getSnUnqctrl and
     * getSndims return an empty set for it.
     */
    private static String GLOBAL_UNIQUE_VAL = ",0,";

    public SNBillConfigHelper() {
    }

    /***
     * 获取序列号唯一性控制范围
     */
    public static Set<String> getSnUnqctrl() {
        // Loads the single dimension record numbered SNUMBER; the next line reads from it without
        // a null check, so that record must exist.
        DynamicObject snumberCfg= BusinessDataServiceHelper.loadSingleFromCache("bd_sndimension", new QFilter("number", "=", "SNUMBER").toArray());
        String sncheckrange = snumberCfg.getString("sncheckrange");
        if(sncheckrange == null || sncheckrange.isEmpty() || GLOBAL_UNIQUE_VAL.equals(sncheckrange)){
            return Collections.emptySet();
        }else{
            // Strips the wrapping commas and splits, so ",1,3," gives {"1","3"}; duplicate entries
            // collapse into one.
            return new HashSet<>(Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
        }

    }


    /***
     * 获取序列号维度
     */
    public static Map<Integer, Map<String, Object>> getSndims() {
        // Leaves out the SNUMBER record and disabled dimensions and orders by id, so the sequence
        // keys below follow id order.
        DynamicObjectCollection dimobjs = QueryServiceHelper.query("bd_sndimension", "id,name,sncheckrange,relcolumn", new QFilter[]{new QFilter("number", "!=", "SNUMBER").and("enable", "=", Boolean.TRUE)}, "id");
        if(dimobjs.isEmpty()) {
            return Collections.emptyMap();
        }else{
            // LinkedHashMap keeps entries in the order 1, 2, 3, … that the loop assigns.
            Map<Integer, Map<String, Object>> dims = new LinkedHashMap<>(dimobjs.size());
            int index = 1;
            for(DynamicObject dimobj : dimobjs ){
                Integer seq = index;
                Long id = dimobj.getLong("id");
                String name = dimobj.getString("name");
                // replaceFirst takes a regular expression, so the dot matches any character; the
                // first match is removed, turning "entryentity.qty" into "qty".
                String relcolumn = dimobj.getString("relcolumn").replaceFirst("entryentity.", "");
                Map<String,Object> dimcfgs = new HashMap<>(4);
                dimcfgs.put("id", id);
                dimcfgs.put("name", name);
                dimcfgs.put("relcolumn", relcolumn);

                String sncheckrange = dimobj.getString("sncheckrange");
                Set<String> checkranges = null;
                if(sncheckrange != null && !sncheckrange.isEmpty() && !GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {
                    checkranges = new HashSet<>(Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
                }else{
                    // Each dimension always carries a non-null set, empty when no range is stored.
                    checkranges = Collections.emptySet();
                }
                dimcfgs.put("sncheckrange", checkranges);
                dims.put(seq, dimcfgs);
                index++;
            }
            return dims;
        }
    }



    /***
     * 获取指定单据配置
     * @param billtype
     */
    public static Collection<DynamicObject> getSNBillConfig(String billtype){
        // Only enabled configurations for the bill type are loaded; the result map is keyed by
        // primary key and has no set order.
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig", new QFilter("srcbillobj", "=", billtype).and("enable", "=", Boolean.TRUE).toArray());
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            // Sorting by primary key ascending gives a fixed order; the cast requires Long primary
            // keys.
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            return result > 0L ? 1 : (result < 0L ? -1 : 0);
        }).collect(Collectors.toList());
    }


    /***
     * 获取指定单据和单据分录配置
     * @param billtype
     * @param entrytype
     */
    public static Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype){
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig", new QFilter("srcbillobj", "=", billtype).and("srcbillentry", "=", entrytype).and("enable", "=", Boolean.TRUE).toArray());
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (Long)cfg1.getPkValue() - (Long)cfg2.getPkValue();
            return result > 0L ? 1 : (result < 0L ? -1 : 0);
        }).collect(Collectors.toList());
    }

    /***
     * 获取符合的单据单据配置
     * @param billtype
     * @param entrytype
     * @param billid
     */
    public static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billid){
        // Order matters: the first configuration, by primary key, whose filter accepts the bill is
        // returned.
        Collection<DynamicObject> cfgs = getSNBillConfig(billtype, entrytype);
        for (DynamicObject cfg : cfgs){
            // Each configuration costs one query that checks the bill ID together with that
            // configuration's filter; with no filter, any existing bill matches.
            QFilter filter = new QFilter("id", "=", billid);
            QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"),billtype);
            if (cfgFilter != null){
                filter.and(cfgFilter);
            }
            DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
            if (result != null){
                return cfg;
            }
        }
        // Reached when there are no configurations or none accepts the bill.
        return null;
    }


    /***
     * 获取单据配置匹配单据分录关系
     * @param billtype
     * @param cfgs
     * @param billIds
     */
    public static Map<String, Set<String>> getBillCfgsMatchMap(String billtype, Collection<DynamicObject> cfgs, List<Long> billIds){
        //key: 分录.单据ID; value ：可选序列号单据配置
        Map<String, Set<String>> billCfgsMap = new HashMap<>(billIds.size() * 2);

        for (DynamicObject cfg : cfgs){
            // Key prefix from the configuration's entry name; with entry "billentry" and bill 100
            // the key becomes "billentry.100".
            String identPre = new StringBuilder(cfg.getString("srcbillentry")).append('.').toString();
            QFilter filter = new QFilter("id", "in", billIds);
            QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"),billtype);
            if (cfgFilter != null){
                filter.and(cfgFilter);
            }
            // One query per configuration over all given IDs returns only the bills that pass its
            // filter.
            DynamicObjectCollection bills = QueryServiceHelper.query(billtype, "id", filter.toArray());
            for (DynamicObject bill : bills){
                Long billId = bill.getLong("id");
                String ident = new StringBuilder(identPre).append(billId).toString();
                // getOrDefault hands back a new set without storing it, which is why the set is
                // put into the map only when the key is absent.
                Set<String> cfgSet = billCfgsMap.getOrDefault(ident, new HashSet<>(3));
                // Values are configuration numbers; a bill matching two configurations of the same
                // entry gets both.
                cfgSet.add(cfg.getString("number"));
                if (!billCfgsMap.containsKey(ident)){
                    billCfgsMap.put(ident, cfgSet);
                }
            }
        }

        return billCfgsMap;
    }





    /***
     * 判断单据是否匹配指定的单据配置
     * @param billtype
     * @param billobj
     * @param cfg
     */
    public static boolean isDynamicObjectMatchCfg(String billtype, DynamicObject billobj, DynamicObject cfg){
        String jsonCondition = cfg.getString("billfilter");
        // A configuration without a filter, or a call without a bill type, counts as a match.
        if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null){
            return  true;
        }

        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        // A parsed condition with no filter rows also matches every bill.
        if (filterCondition.getFilterRow().isEmpty()){
            return  true;
        }

        // The cast requires the bill to be a main entity, not an entry row.
        MainEntityType mainType = (MainEntityType) billobj.getDataEntityType();
        FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
        // Only the first generated script is evaluated.
        String[] script = builder.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        RowDataModel rowModel = new RowDataModel(billtype, mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        // The bill itself is bound as row 0 so the expression reads its fields.
        expContext.getRowDataModel().setRowContext(billobj, 0);

        // The expression must yield a Boolean; it is unboxed on return.
        Boolean result = (Boolean) CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
        return result;
    }


    /**
     * Turns a configuration's JSON filter into a query filter against the bill type's metadata;
     * returns null for an empty filter or null bill type, and callers then add no extra condition.
     */
    public static  QFilter parseBillFilter(String jsonCondition, String billtype){
        if (jsonCondition != null && !jsonCondition.isEmpty() && billtype != null){
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
            fb.buildFilter();
            return fb.getQFilter();
        }
        return null;
    }


    /**
     * Collects a configuration's inventory attributes plus the service list of the entry for the
     * given operation; returns null when either argument is null, and the snservices list is empty
     * when no entry matches.
     */
    public static Map<String,Object> getCfgOpeAttrMap(DynamicObject cfg, String operate){
        if (cfg != null && operate != null){
            Map<String, Object> opeAttrMap  = new HashMap<>(7);
            opeAttrMap.put("invflu", cfg.getString("invflu"));
            opeAttrMap.put("istran", cfg.getBoolean("istran"));
            opeAttrMap.put("snreqbill", cfg.getBoolean("snreqbill"));
            // Stored as a Set parsed by getSnstatus, not as the raw string.
            opeAttrMap.put("snstatus",SNBillConfigHelper.getSnstatus(cfg));
            opeAttrMap.put("gensn",cfg.getBoolean("gensn"));
            opeAttrMap.put("allowempty", cfg.getBoolean("allowempty"));
            DynamicObjectCollection entries = cfg.getDynamicObjectCollection("operateentry");
            String snservices = null;
            List<String> snServicesList = Collections.emptyList();
            // Only the first entry whose operation equals the argument is used; the loop stops
            // there.
            for (DynamicObject entry : entries){
                String cfgOperate = entry.getString("operate");
                if (cfgOperate.equals(operate)){
                    snservices = entry.getString("snservices");
                    if (snservices != null && !snservices.isEmpty()) {
                        // Same comma-wrapped parsing as elsewhere; Arrays.asList gives a
                        // fixed-size list.
                        snServicesList =  Arrays.asList(snservices.substring(1,snservices.length() - 1).split(","));
                    }
                    break;
                }
            }
            opeAttrMap.put("snservices", snServicesList);
            return opeAttrMap;
        }
        return null;
    }


    /***
     * 获取主档列到源单字段映射
     * @param cfg
     * @return { 列名 : 源单列名 }
     */
    public static LinkedHashMap<String,String> getSNMainfMaps(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");
        LinkedHashMap<String, String> maps =  new  LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries){
            // material, invorg and lotnumber are left out here; getInvOrgSrcCol and
            // getLotNumSrcCol read the last two from the same entries.
            if (!"material".equals(entry.getString("snmainfcol")) && !"invorg".equals(entry.getString("snmainfcol"))  && !"lotnumber".equals(entry.getString("snmainfcol"))){
                // A repeated column keeps its first position in the LinkedHashMap but takes the
                // last source column.
                maps.put(entry.getString("snmainfcol"), entry.getString("snmainfsrcbillcol"));
            }
        }
        return maps;
    }


    /***
     * 获取流转字段到源单字段映射
     * @param cfg
     * @return { 流转字段名 : 源单字段名 }
     */
    public static LinkedHashMap<String, String> getSNTrackMaps(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrackentry");
        LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries){
            // Entry order is kept; a repeated track field keeps the last source field.
            maps.put(entry.getString("sntrackcol"), entry.getString("sntracksrcbillcol"));
        }
        return maps;
    }


    /***
     * 获取流转字段名到列名的映射
     * @param cfg
     * @return  { 流转字段名称 ： { sntrackcolno:流转字段列名,  sntracksrcbillcolno: 源单字段列名}}
     */
    public static Map<String, Map<String, String>> getSNTrackColNames(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrackentry");
        Map<String, Map<String, String>> maps = new HashMap<>(entries.size());
        for (DynamicObject entry : entries){
            Map<String,String> names = new HashMap<>(2);
            names.put("sntrackcolno", entry.getString("sntrackcolno"));
            names.put("sntracksrcbillcolno",entry.getString("sntracksrcbillcolno"));
            // Keyed by track field name, with no order; a repeated name keeps the last entry's
            // column names.
            maps.put(entry.getString("sntrackcol"), names);
        }
        return maps;
    }



    /***
     * 获取固定流转字段到源单字段的映射
     * @param cfg
     * @return { 流转字段列名 ： 源单字段列 }
     */
    public static Map<String, String> getSNTrackValMaps(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrkvalentry");
        Map<String, String> maps = new HashMap<>(entries.size());
        for (DynamicObject entry : entries){
            // Reads the fixed-value entries, not the track entries; repeated keys keep the last
            // value.
            maps.put(entry.getString("sntrkvalcol"), entry.getString("sntrkvalsrcbillcol"));
        }
        return maps;
    }


    /***
     * 获取固定流转字段名到列名的映射
     * @param cfg
     * @return  { 固定流转字段列名 ： { sntrkvalcolno:流转字段列名,  sntrkvalsrcbillcolno: 源单字段列名}}
     */
    public static Map<String, Map<String, String>> getSNTrackValColNames(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrkvalentry");
        Map<String, Map<String, String>> maps = new HashMap<>(entries.size());
        for (DynamicObject entry : entries){
            Map<String,String> names = new HashMap<>(2);
            names.put("sntrkvalcolno", entry.getString("sntrkvalcolno"));
            names.put("sntrkvalsrcbillcolno",entry.getString("sntrkvalsrcbillcolno"));
            // Keyed by fixed-value field name; a repeated name keeps the last entry.
            maps.put(entry.getString("sntrkvalcol"), names);
        }
        return maps;
    }



    /***
     * 获取序列号基本数量列
     * @param cfg
     */
    public static String getSnBaseqtyCol(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        return cfg.getString("snbaseqtycol");
    }


    /***
     * 获取物料列名
     * @param cfg
     */
    public static String getMaterialCol(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        return cfg.getString("materialcol");
    }

    /***
     * 获取单据允许创建的序列号状态
     * @param cfg
     */
    public static Set<String> getSnstatus(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        String snstatus = cfg.getString("snstatus");
        if (snstatus == null || snstatus.isEmpty()){
            return Collections.emptySet();
        }else{
            // ",A,B," gives {"A","B"}; a blank value yields an empty set, a null configuration
            // yields null.
            return new HashSet<>(Arrays.asList(snstatus.substring(1, snstatus.length() - 1).split(",")));
        }
    }



    /***
     * 获取库存组织列名
     * @param cfg
     */
    public static String getInvOrgSrcCol(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");
        for (DynamicObject entry : entries){
            if("invorg".equals(entry.getString("snmainfcol"))){
                return entry.getString("snmainfsrcbillcol");
            }
        }
        // Returns "" rather than null when the configuration has no invorg mapping, so null only
        // means a null configuration.
        return "";
    }


    /***
     * 获取批次列名
     * @param cfg
     */
    public static String getLotNumSrcCol(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");
        for (DynamicObject entry : entries){
            if("lotnumber".equals(entry.getString("snmainfcol"))){
                return entry.getString("snmainfsrcbillcol");
            }
        }
        // As with the inventory organization, "" means no lotnumber mapping was set.
        return "";
    }


    /**
     * 获取分录路径
     * @param billtype
     * @param entrytype
     */
    public static String getEntryPath(String billtype, String entrytype){
        if (billtype != null && entrytype != null){
            MainEntityType meta = MetadataServiceHelper.getDataEntityType(billtype);
            // Entities are looked up by name among all of the bill's entities.
            EntityType entry = (EntityType)meta.getAllEntities().get(entrytype);
            IDataEntityType parent = entry.getParent();
            if(parent instanceof MainEntityType) {
                return entrytype;
            }
            // For an entry nested under another entry, the parent's name is prefixed: entry "sub"
            // under "entry" gives "entry.sub".
            return new StringBuilder(parent.getName()).append('.').append(entrytype).toString();
        }
        return null;
    }

    /***
     * 获取平衡配置信息
     * @param cfg
     */
    public static Map<String,Object> getBalanceInfo(DynamicObject cfg){
        if (cfg == null){
            return null;
        }
        DynamicObject balancetype = cfg.getDynamicObject("balancetype");
        // Without a balance type the method returns null, same as for a null configuration.
        if (balancetype != null) {
            Map<String, Object> balanceMap = new HashMap<>(4);
            balanceMap.put("balancetype", balancetype.getString("number"));
            balanceMap.put("tablename", balancetype.getString("tablename"));
            balanceMap.put("snapshottable", balancetype.getString("snapshottable"));
            // The route is fixed to "scm" for every balance type.
            balanceMap.put("balancedbroute", "scm");
            return balanceMap;
        }
        return null;
    }



    /***
     * 获取提交时的序列号状态
     */
    public static String getSnStatusBySubmit(Map<String, Object> opeAttrMap){
        String invflu = (String)opeAttrMap.get("invflu");
        // "1" maps to "A"; "2" and every other value map to "C". The value must be present or this
        // call fails.
        if(invflu.equals("1")){
            return "A";
        }else if(invflu.equals("2")){
            return "C";
        }else{
            return "C";
        }
    }


    /**
     * 获取序列号状态的库存数量计数器实体
     * @param opeAttrMap
     */
    public static InvCounterEntity getInvCounterEntity(Map<String, Object> opeAttrMap){
        // The value is unboxed, so the map must carry snreqbill, as getCfgOpeAttrMap puts it.
        boolean isreqbill = (Boolean) opeAttrMap.get("snreqbill");
        if(isreqbill){
            // When snreqbill is set, all four counters are zero whatever invflu and istran hold.
            return new InvCounterEntity(0,0,0,0);
        }

        String invflu = (String)opeAttrMap.get("invflu");
        Boolean isTran = (Boolean)opeAttrMap.get("istran");
        // With istran the last two counters repeat the first two, so invflu "1" gives (1,0,1,0);
        // without it they stay 0, giving (1,0,0,0).
        if (isTran) {
            if ( invflu.equals("1")) {
                return new InvCounterEntity(1, 0, 1, 0);
            } else if (invflu.equals("2")) {
                return new InvCounterEntity(0, 1, 0, 1);
            } else if (invflu.equals("3")) {
                return new InvCounterEntity(1, 1, 1, 1);
            }
        } else {
            if (invflu.equals("1")) {
                return new InvCounterEntity(1, 0, 0, 0);
            } else if (invflu.equals("2")) {
                return new InvCounterEntity(0, 1, 0, 0);
            } else if (invflu.equals("3")) {
                return new InvCounterEntity(1, 1, 0, 0);
            }
        }
        // Any invflu other than "1", "2" or "3" falls through to the no-argument constructor.
        return new InvCounterEntity();
    }

    /**
     * 获取序列号状态的库存数量计数器实体反向
     * @param opeAttrMap
     */
    public static InvCounterEntity getNegInvCounterEntity(Map<String, Object> opeAttrMap){
        // Every branch above creates a new entity, so negating its counters in place affects no
        // other caller.
        InvCounterEntity invCounter = getInvCounterEntity(opeAttrMap);
        invCounter.setInvIncrease(-invCounter.getInvIncrease());
        invCounter.setInvSubstract(-invCounter.getInvSubstract());
        invCounter.setTransInvIncrease(-invCounter.getTransInvIncrease());
        invCounter.setTransInvSubstract(-invCounter.getTransInvSubstract());
        return invCounter;
    }

    /**
     * 获取扩展表配置列表
     * @param cfg
     */
    public static Collection<DynamicObject> getSNRelExtConfigs(DynamicObject cfg){
        // Takes relation columns of every enabled dimension, SNUMBER included, unlike getSndims.
        DynamicObjectCollection dimobjs = QueryServiceHelper.query("bd_sndimension", "relcolumn", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        List<String> dimcols = new ArrayList<>(dimobjs.size());
        for(DynamicObject dimobj : dimobjs) {
            dimcols.add(dimobj.getString("relcolumn"));
        }
        // The configuration's invflu is wrapped as "%,value,%" below to test membership in the
        // extension configuration's comma-wrapped invflu list, and extensions whose bill column is
        // a dimension column are left out.
        String invflu = cfg.getString("invflu");

        //获取扩展表配置信息
        Map<Object, DynamicObject> relextCfgs = BusinessDataServiceHelper.loadFromCache("sbs_snrelextconfig", new QFilter[]{
                new QFilter("invflu", "like", new StringBuilder("%,").append(invflu).append(",%").toString()),
                new QFilter("billsncol", "not in", dimcols)
        });
        return relextCfgs.values();


    }


    /***
     * 单字段生成ID
     * @param tablename
     */
    public static long genId(String tablename) {
        // Delegates to the platform to produce one long ID for the named table.
        return DB.genLongId(tablename);
    }

    /**
     * 批量生成ID
     * @param tablename
     * @param count
     */
    public static long[] batchGenId(String tablename, int count) {
        // Delegates to the platform to return count long IDs for the named table in one call.
        return DB.genLongIds(tablename, count);
    }

}
