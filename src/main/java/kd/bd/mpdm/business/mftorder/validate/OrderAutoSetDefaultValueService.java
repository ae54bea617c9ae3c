/*
 * Fills default values into production order bills, each a DynamicObject whose entries sit in
 * "treeentryentity", changing the passed entries in place. assignPlanQty sets auxiliary quantities
 * on "C" entries. autoGenEntryByBom rebuilds each bill's entry list from its "C" entries plus
 * coproduct entries drawn from their BOMs, after initBatchQueryMap batch-loads the material data
 * it needs. assignQualityOrg sets the quality organization and the inspection flag.
 * querymftmaterials loads per-material limit settings, and its map must be passed to
 * assignIndeptQty and assignRptQty, which derive inward and report quantity bounds from them.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产订单初始化赋值
 */
public class OrderAutoSetDefaultValueService {
    /**
     * Used only to log the size of each rebuilt entry list in autoGenEntryByBom.
     */
    private static final Log logger = LogFactory.getLog(OrderAutoSetDefaultValueService.class);
    /**
     * Field names that the copy loop in autoGenEntryByBom checks before copying a parent entry
     * value onto a coproduct entry.
     */
    private final static String[] NOCOPYENTRYFIELDS = new String[]{"configuredcode","tracknumber", "auxptyqty"};
    /**
     * Fields copied from a parent entry to each new coproduct entry, but only when the new entry
     * has the property and the parent value is non-null.
     */
    private final static String[] FILEDS = new String[]{"supplier","purorg","producedept","sourcebilltype","sourcebillnumber","sourceentryseq"};
    /**
     * 赋值计划数量
     * @param objs
     */
    public static void  assignPlanQty(DynamicObject[] objs) {
        // mftIDSet gathers manufacturing-material ids whose masterid was not loaded on the entry,
        // so they can be fetched in one batch; mIDSet gathers material master ids for one later
        // query.
        Set<Object> mftIDSet = new HashSet<>(16);
        Set<Object> mIDSet = new HashSet<>(16);

        // Maps a manufacturing-material pk to its material master pk; the second loop finds the
        // material only through this map, so an entry with no mapping is left untouched.
        Map<Object,Object> mftToMaterialMap = new HashMap<>();
        // 筛选物料产生的分单
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // Only entries with producttype "C" are handled, in this loop and in the second
                // one.
                if (StringUtils.equals("C", productType)) {
                    DynamicObject mftMaterialInfo =  orderEntry.getDynamicObject("material");
                    if (null == mftMaterialInfo) {
                        continue;
                    }
                    // A missing masterid defers the lookup to the batch query below instead of
                    // failing here.
                    if(mftMaterialInfo.getDynamicObject("masterid") == null){
                        mftIDSet.add(mftMaterialInfo.getPkValue());
                        continue;
                    }
                    DynamicObject material = mftMaterialInfo.getDynamicObject("masterid");

                    if(material == null){
                        mftIDSet.add(mftMaterialInfo.getPkValue());
                        continue;
                    }
                    mIDSet.add(material.getPkValue());
                    mftToMaterialMap.put(mftMaterialInfo.getPkValue(),material.getPkValue());
                }
            }
        }

        // Batch-loads the deferred ids; any whose masterid is still missing gets no mapping, so
        // its entries are skipped in the second pass.
        if (!mftIDSet.isEmpty()) {
            Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
            for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo =  entry.getValue();
                if(mftMaterialInfo.getDynamicObject("masterid") == null){
                    continue;
                }
                DynamicObject material = mftMaterialInfo.getDynamicObject("masterid");
                if(material != null){
                    mIDSet.add(material.getPkValue());
                    mftToMaterialMap.put(mftMaterialInfo.getPkValue(),material.getPkValue());
                }
            }
        }
        // 查询物料
        Map<Object, DynamicObject> materialMap = new HashMap<>(16);

        // With no ids the query is skipped and materialMap stays an empty map, so every lookup
        // below returns null and the entry is skipped.
        if (!mIDSet.isEmpty()) {
            materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        }

        // Second pass: with all material data loaded, each "C" entry's auxiliary quantity is
        // derived from its base quantity.
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // 母件(分单)
                if (StringUtils.equals("C", productType)) {
                    DynamicObject mftMaterialInfo =  orderEntry.getDynamicObject("material");
                    if (null == mftMaterialInfo) {
                        continue;
                    }
                    Object materialID = mftToMaterialMap.get(mftMaterialInfo.getPkValue());
                    if (null == materialID) {
                        continue;
                    }
                    DynamicObject material = materialMap.get(materialID);
                    if (null == material) {
                        continue;
                    }
                    // 基本单位
                    DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                    // 基本数量
                    BigDecimal baseQty =  orderEntry.getBigDecimal("baseqty");
                    //辅助单位
                    DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                    // auxptyqty is written only when the material has an auxiliary unit; otherwise
                    // the entry keeps its existing value. The helper converts baseqty from the
                    // material's base unit into that auxiliary unit.
                    if( null != auxunitDO) {
                        BigDecimal auxunitQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, auxunitDO);
                        orderEntry.set("auxptyqty",auxunitQty);
                    }
                }
            }
        }

    }


    /**
     * 通过标准BOM自动拆分协产品
     * @param objs
     */
    public static void autoGenEntryByBom(DynamicObject[] objs, String entityId){
        // One ORM instance creates every new coproduct entry through createNewDynamicObject.
        ORM orm = ORM.create();
        // When entityId is empty it falls back to the first bill's entity type name, so objs must
        // then hold at least one bill.
        if(StringUtils.isEmpty(entityId)){
            entityId = objs[0].getDataEntityType().getName();
        }
        // 取当前时间
        Date currentDate = new Date();
        // 创建物料查询集合
        Map<String, Map> mMap = initBatchQueryMap(objs);
        // mftMap:生产组织下物料字段，materialMap:物料信息
        Map<Object, DynamicObject> mftMap = mMap==null?null:mMap.get("mftMap");
        // Both maps are loaded once for all bills, so the loop below makes no per-row material
        // queries.
        Map<Object, DynamicObject> materialMap = mMap==null?null:mMap.get("materialMap");
        for (DynamicObject bill : objs) {
            // seq restarts at 1 for each bill and numbers kept and new entries in output order.
            // Example: entries C1 with two valid coproducts and C2 with none give C1=1, its
            // coproducts 2 and 3, C2=4.
            int seq = 1;
            // This collection is cleared and refilled from newOrderEntryList after the loop.
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            List<DynamicObject> newOrderEntryList = new ArrayList<>(16);
            // 该单据分录行的来源分录行号
            long sourceentryseq = 0;
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // Non-"C" entries are never added to newOrderEntryList, so they drop out of the
                // bill when the collection is rebuilt below.
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }
                // 获取来源分录行号
                sourceentryseq = orderEntry.getLong("sourceentryseq");

                // 拆分前的分录行仍需保存
                orderEntry.set("seq", seq);
                seq++;
                // The parent entry is kept ahead of its coproducts so they follow it in sequence.
                newOrderEntryList.add(orderEntry);

                // 获取bom拆分协产品
                DynamicObject bom = orderEntry.getDynamicObject("bomid");
                // Only BOMs flagged iscoproduct produce new entries; such a BOM is reloaded by pk
                // through MsBomQueryHelper, and the reloaded object supplies the copentry rows and
                // is set as bomid on each new entry.
                if(bom == null || !bom.getBoolean("iscoproduct")){
                    continue;
                } else {
                    bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
                }
                // 获取展开Bom的时间
                Date expendbomtime = orderEntry.getDate("expendbomtime");
                // Without a BOM expansion time on the entry, the time captured at the start of the
                // call is used for the validity check.
                if(null == expendbomtime){
                    expendbomtime = currentDate;
                }

                // 主产品基本数量
                BigDecimal mainBaseqty = orderEntry.getBigDecimal("baseqty");

                // Each copentry row can yield at most one new entry.
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                for (DynamicObject coproduct : bomentry) {

                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    DynamicObject mftmaterial =  mftMap==null?null:mftMap.get(dymftmaterial.getPkValue());
                    // Rows are skipped when their manufacturing material was not batch-loaded or
                    // is not flagged isjointproduct.
                    if(mftmaterial == null || !mftmaterial.getBoolean("isjointproduct")){
                        continue;
                    }

                    // 获取协产品组成的有效期和失效期
                    Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                    Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");

                    // 判断展开bom的时间是否在有效期和失效期内
                    if(expendbomtime.before(copentryvaliddate) || expendbomtime.after(copentryinvaliddate)){
                        continue;
                    }

                    // Entry entity name in the form "<entityId>.treeentryentity", which the ORM
                    // needs to create an object of the entry type.
                    String entityEntryName = entityId + "." + "treeentryentity";

                    DynamicObject newEntry = createNewDynamicObject(entityEntryName,orm);
                    // 复制相应字段的值到协产品模板
                    for (String string : FILEDS) {
                        // Each listed field is copied only if the new entry defines it, the parent
                        // value is non-null and the name is not in NOCOPYENTRYFIELDS.
                        if (newEntry.containsProperty(string) && null !=orderEntry.get(string) &&
                                !Arrays.asList(NOCOPYENTRYFIELDS).contains(string)) {
                            newEntry.set(string, orderEntry.get(string));
                        }
                    }
                    // Links the new entry to its parent: sourceentryseq from the parent row and
                    // pid set to the parent entry's id.
                    newEntry.set("sourceentryseq",sourceentryseq);
                    newEntry.set("pid",orderEntry.get("id"));
                    //产出类型：协产品类型为10720时，产出类型：A；为其他时：B
                    newEntry.set("producttype", "10720".equals(coproduct.getString("copentrytype"))? "A" : "B");
                    newEntry.set("material", coproduct.get("copentrymaterial"));
                    // 允许为空
                    DynamicObject copentryauxproperty = coproduct.getDynamicObject("copentryauxproperty");
                    newEntry.set("auxproperty", copentryauxproperty);

                    // The material master is set on the new entry before the master-data lookup,
                    // so it is set even on entries later skipped.
                    DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
                    newEntry.set("materielmasterid", material);

                    material = materialMap==null?null:materialMap.get(material.getPkValue());

                    // If the material master was not loaded, the half-filled new entry is dropped:
                    // it is not added to the list and seq does not advance.
                    if (null == material || null == mftmaterial) {
                        continue;
                    }
                    // 默认赋值 单位,数量
                    // 单位取物料生产信息中的生产单位
                    newEntry.set("unit", mftmaterial.get("mftunit"));
                    // 基本单位
                    DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                    // 生产单位
                    DynamicObject unitDO =  mftmaterial.getDynamicObject("mftunit");
                    //辅助单位
                    DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");

                    // 计算数量和基本数量
                    int precision = baseunitDO.getInt("precision");
                    // precisionaccount must parse as an integer, because Integer.parseInt turns it
                    // into the rounding mode through PrecisionAccountEnum.
                    String precisionAccount = baseunitDO.getString("precisionaccount");

                    // Coproduct base quantity = copentryqty × parent baseqty, scaled to the base
                    // unit's precision. Example: copentryqty 0.5 and parent baseqty 3 give 1.5
                    // before scaling.
                    BigDecimal baseQty = coproduct.getBigDecimal("copentryqty").multiply(mainBaseqty).setScale(precision,PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));

                    // Quantity in the production unit (mftunit), converted from the base quantity
                    // using the material's unit data.
                    BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);

                    // 默认赋值 基本单位和辅助单位
                    newEntry.set("baseunit", baseunitDO);
                    //辅助单位
                    newEntry.set("auxptyunit", auxunitDO);
                    // Status, department, tracking, project and scope values are inherited from
                    // the parent entry.
                    newEntry.set("planstatus", orderEntry.get("planstatus"));
                    newEntry.set("taskstatus", orderEntry.get("taskstatus"));
                    newEntry.set("bizstatus", orderEntry.get("bizstatus"));
                    newEntry.set("producedept",orderEntry.get("producedept"));
                    newEntry.set("tracknumber", orderEntry.get("tracknumber"));
                    newEntry.set("bdproject", orderEntry.get("bdproject"));
                    newEntry.set("planscope", orderEntry.get("planscope"));

                    newEntry.set("supplyrule", orderEntry.get("supplyrule"));
                    newEntry.set("qty", qty);
                    newEntry.set("baseqty", baseQty);

                    // 计划数量,计划基本数量和数量,基本数量相等
                    newEntry.set("planqty",qty);
                    // A new entry starts with its plan quantities equal to the computed
                    // quantities.
                    newEntry.set("planbaseqty", baseQty);

                    // Plan times, BOM expansion time, route and work center are inherited from the
                    // parent so the coproduct is scheduled with it.
                    newEntry.set("planbegintime", orderEntry.get("planbegintime"));
                    newEntry.set("planpreparetime", orderEntry.get("planpreparetime"));
                    newEntry.set("planendtime", orderEntry.get("planendtime"));
                    newEntry.set("expendbomtime", orderEntry.get("expendbomtime"));
                    newEntry.set("inwardept", orderEntry.get("inwardept"));
                    newEntry.set("routereplace", orderEntry.get("routereplace"));
                    newEntry.set("processroute", orderEntry.get("processroute"));
                    newEntry.set("workcenter", orderEntry.get("workcenter"));
                    newEntry.set("pickstatus", orderEntry.get("pickstatus"));

                    // The output operation comes from the BOM row, and bomid is the reloaded BOM.
                    newEntry.set("outputoperation", coproduct.get("copentryoperation"));
                    newEntry.set("bomid", bom);

                    newEntry.set("materialspread", orderEntry.get("materialspread"));

                    newEntry.set("seq", seq);
                    // seq advances only for entries that are actually added.
                    seq++;
                    // 辅助单位数量
                    if(null != auxunitDO){
                        // When the material has an auxiliary unit, AuxQtyAndUnitHelper fills
                        // auxptyqty from baseqty and baseunit, so both must be set before this
                        // call.
                        AuxQtyAndUnitHelper.changeUntAndQty(newEntry,material,auxunitDO,"baseqty","baseunit","auxptyqty");
                    }

                    // 设置父节点
                    newEntry.setParent(bill);
                    newOrderEntryList.add(newEntry);
                }


            }

            // newOrderEntryList is never null, so every bill's entry collection is cleared and
            // refilled with the kept "C" entries and their coproducts.
            if(null!=newOrderEntryList){
                orderEntryEntitys.clear();
                for (DynamicObject newEntry : newOrderEntryList) {
                    newEntry.setParent(bill);
                }
                orderEntryEntitys.addAll(newOrderEntryList);
                logger.info("OrderSaveBeforeExeOp newOrderEntryList size:"+ newOrderEntryList.size());
            }
        }

    }

    /**
     * 创建协产品的分录对象
     * @param entityID
     * @param orm
     * @return
     */

    private static DynamicObject createNewDynamicObject(String entityID, ORM orm){
        // Returns a new empty object of the given entry type, with no fields filled.
        return orm.newDynamicObject(entityID);

    }

    /**
     * 初始化批量查询集合
     * @param objs 单据值
     */
    private static Map<String,Map> initBatchQueryMap(DynamicObject[] objs){
        // Returns "materialMap" (material master data) and "mftMap" (manufacturing-material data),
        // the keys autoGenEntryByBom reads.
        Map<String,Map> returnMap = new HashMap<>(16);
        Set<Object> mftIDSet = new HashSet<>(16);
        Set<Object> mIDSet = new HashSet<>(16);

        // 筛选物料产生的分单
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                String productType = orderEntry.getString("producttype");
                // Applies the same "C" and iscoproduct filters as autoGenEntryByBom so the loaded
                // rows match the rows it walks.
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }
                // 获取bom拆分协产品
                DynamicObject bom = orderEntry.getDynamicObject("bomid");
                // Unlike autoGenEntryByBom, the BOM is read as loaded on the entry, not reloaded,
                // so its copentry rows must be present here for their materials to be
                // batch-loaded.
                if(bom == null || !bom.getBoolean("iscoproduct")){
                    continue;
                }
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                for (DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    // Every copentry material is collected, including ones later rejected as not
                    // isjointproduct or out of date range.
                    mftIDSet.add(dymftmaterial.getPkValue());
                }
            }
        }

        // mftMap:生产组织下物料字段
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);

        if(null != mftMap){
            for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo =  entry.getValue();
                DynamicObject material = (DynamicObject) mftMaterialInfo.get("masterid");
                // Each returned manufacturing record must have a loaded masterid, since its pk is
                // read without a null check.
                mIDSet.add(material.getPkValue());
            }
        }

        // 查询物料
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);

        returnMap.put("materialMap",materialMap);
        returnMap.put("mftMap",mftMap);
        return returnMap;
    }

    /**
     * 赋值品控组织，并判断物料是否检验
     * @param objs
     */
    public static void  assignQualityOrg(DynamicObject[] objs) {
        // Caches the resolved quality org, possibly null, per manufacturing org id, so each org is
        // queried once per call.
        Map<Long, DynamicObject> cacheMap = new HashMap<>(16);
        // <物料id_组织id，分录行>
        Map<String, List<DynamicObject>> orderEntryMap = new HashMap<>(16);
        Set<Object> materialIDSet = new HashSet<>(16);
        // 组织集合
        List<Object> qcOrgIDList = new ArrayList<>(16);

        for (DynamicObject bill : objs) {
            // 生产组织的id
            DynamicObject mftOrg = bill.getDynamicObject("org");
            // 这里我们判断下生产组织是否对应这品控组织
            long mftOrgId = mftOrg.getLong("id");
            DynamicObject initOrg;
            if(cacheMap.containsKey(mftOrgId)){
                initOrg = cacheMap.get(mftOrgId);
            } else {
                // Resolves the quality org id for the bill's manufacturing org through
                // OrderQualityOrgService, then loads that org from cache with only its id.
                long initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId,"fisqc","06");
                initOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(initOrgId), "bos_org", "id");
                cacheMap.put(mftOrgId,initOrg);
            }

            // With no quality org the key suffix is 0, so those entries form "_0" groups.
            Long initOrgPkValue = null == initOrg ? 0L : initOrg.getLong("id");
            if(null != initOrg && !qcOrgIDList.contains(initOrg.getPkValue())){
                qcOrgIDList.add(initOrg.getPkValue());
            }

            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                // 赋值品控组织
                orderEntry.set("qualityorg",initOrg);
                // 物料
                DynamicObject mftmaterial = orderEntry.getDynamicObject("material");
                // Each entry must have a material with a loaded masterid here; there is no null
                // check.
                DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                Object pkValue = bdmaterial.getPkValue();
                materialIDSet.add(pkValue);

                // 默认设置为false
                orderEntry.set("isinspection", false);

                List<DynamicObject> orderEntryList = orderEntryMap.get(pkValue + "_" + initOrgPkValue);
                if(orderEntryList == null){
                    orderEntryList = new ArrayList<>(16);
                }
                orderEntryList.add(orderEntry);
                // Entries from all bills sharing material and quality org collect under one key.
                orderEntryMap.put(pkValue + "_" + initOrgPkValue,orderEntryList);
            }
        }

        // 按品控组织查询需检验的物料，命中的分录行设置为检验
        for(int i=0;i<qcOrgIDList.size();i++){
            // The pk is cast to Long, so quality org pks must be Long values.
            Long qcOrgID = (Long) qcOrgIDList.get(i);
            // The material set spans all bills, not only those mapped to this quality org; only
            // keys matching orderEntryMap take effect.
            Set<String> materialQcIdSet = OrderQualityOrgService.queryMaterialQCIsTrueInfo(materialIDSet,qcOrgID);
            if(materialQcIdSet != null && !materialQcIdSet.isEmpty()){
                for(java.util.Map.Entry<String, List<DynamicObject>> orderEntrymaps:orderEntryMap.entrySet()){
                    String keys = orderEntrymaps.getKey();
                    if(materialQcIdSet.contains(keys)){
                        List<DynamicObject> orderEntryList = orderEntrymaps.getValue();
                        for(int k=0;k<orderEntryList.size();k++){
                            DynamicObject orderEntry = orderEntryList.get(k);
                            // 赋值是否检验
                            orderEntry.set("isinspection", true);}

                    }
                }
            }
        }
    }

    /**
     * 查询物料维护生产信息
     * @param objs
     */
    public static  Map<Object, DynamicObject> querymftmaterials(DynamicObject[] objs){
        // Stays null when no entry has a material; both assign methods then skip every entry.
        Map<Object, DynamicObject> result = null;
        // 按分录物料批量查询
        Set<Object> mftmaterialPkValues = new HashSet<Object>(16);
        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                DynamicObject mftmaterial =  orderEntry.getDynamicObject("material");
                if(mftmaterial != null){
                    mftmaterialPkValues.add(mftmaterial.getPkValue());
                }
            }

        }
        if(!mftmaterialPkValues.isEmpty()){
            // Loads only the six limit fields from bd_materialmftinfo, keyed by
            // manufacturing-material pk.
            result = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                    "isreportlimit,rpthighlimit,rptlowlimit,isstoragelimit,rcvinlowlimit,rcvinhighlimit",
                    new QFilter[]{new QFilter("id","in", mftmaterialPkValues)});
        }
        return result;
    }
    /**
     * 赋值入库数量
     * @param objs
     */
    public static void  assignIndeptQty(DynamicObject[] objs,Map<Object, DynamicObject> mftmaterialMap) {

        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                // 取物料
                DynamicObject mftmaterial =  orderEntry.getDynamicObject("material");
                // Entries are skipped when they have no material, no map was passed, or their
                // material has no loaded limit record.
                if(mftmaterial == null || null == mftmaterialMap ||
                        null== mftmaterialMap.get(mftmaterial.getPkValue())){
                    continue;
                }
                mftmaterial =  mftmaterialMap.get(mftmaterial.getPkValue());

                //入库上限
                BigDecimal rcvinhighlimit = mftmaterial.getBigDecimal("rcvinhighlimit");
                BigDecimal rcvinlowlimit = mftmaterial.getBigDecimal("rcvinlowlimit");

                // The limits must be written to the entry first, because calHighQty and calLowQty
                // read them back from the entry rather than from the material.
                orderEntry.set("rcvinhighlimit",rcvinhighlimit);
                orderEntry.set("rcvinlowlimit",rcvinlowlimit);

                //是否入库上限
                boolean isstoragelimit = mftmaterial.getBoolean("isstoragelimit");
                orderEntry.set("iscontrolqty",isstoragelimit);
                //初值都设置需求数量
                BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
                // Without limit control both bounds equal the entry's base quantity.
                BigDecimal inwarmax = demandQty;
                BigDecimal inwarmin = demandQty;
                //指定重新计算
                if(isstoragelimit){
                    // With limit control, bounds come from baseqty and the percentage limits,
                    // scaled by the entry's base unit.
                    inwarmax = calHighQty(orderEntry);
                    inwarmin = calLowQty(orderEntry);
                }
                orderEntry.set("inwarmax",inwarmax);
                orderEntry.set("inwarmin",inwarmin);

            }
        }
    }

    /**
     * 赋值汇报数量
     * @param objs
     */
    public static void  assignRptQty(DynamicObject[] objs, Map<Object, DynamicObject> mftmaterialMap) {

        for (DynamicObject bill : objs) {
            DynamicObjectCollection orderEntryEntitys = bill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntryEntitys) {
                
                // 取物料
                DynamicObject mftmaterial =  orderEntry.getDynamicObject("material");
                // Same skip rule as assignIndeptQty.
                if(mftmaterial == null || null == mftmaterialMap ||
                        null== mftmaterialMap.get(mftmaterial.getPkValue())){
                    continue;
                }
                mftmaterial =  mftmaterialMap.get(mftmaterial.getPkValue());
                // 是否汇报上限
                boolean isreportlimit = mftmaterial.getBoolean("isreportlimit");
                // 汇报上限
                BigDecimal repmaxrate = mftmaterial.getBigDecimal("rpthighlimit");
                // 汇报下限
                BigDecimal repminrate = mftmaterial.getBigDecimal("rptlowlimit");
                orderEntry.set("repmaxrate",repmaxrate);
                orderEntry.set("repminrate",repminrate);
                orderEntry.set("isconreportqty",isreportlimit);
                //初值都设置需求数量
                BigDecimal qty = orderEntry.getBigDecimal("qty");
                BigDecimal repmaxqty = qty;
                BigDecimal repminqty = qty;
                //指定重新计算
                if(isreportlimit){
                    DynamicObject  unit = orderEntry.getDynamicObject("unit");
                    if(null != unit) {
                        // 精度管控
                        repmaxqty = qty.multiply(BigDecimal.ONE.add(repmaxrate.movePointLeft(2))).setScale(unit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                        repminqty = qty.multiply(BigDecimal.ONE.subtract(repminrate.movePointLeft(2))).setScale(unit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                    }
                }
                orderEntry.set("repmaxqty",repmaxqty);
                orderEntry.set("repminqty",repminqty);
            }
        }
    }



    /**计算入库上限
     * @param orderEntry
     * @return
     */
    private static BigDecimal calHighQty(DynamicObject orderEntry){
        // Returns zero when the entry has no base unit, so inwarmax becomes 0 in that case.
        BigDecimal bigDecimal =BigDecimal.ZERO;
        BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
        BigDecimal highlimit = orderEntry.getBigDecimal("rcvinhighlimit");
        DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
        if(baseunit!=null){
            int baseprecision = baseunit.getInt("precision");
            String baseprecisionaccount = baseunit.getString("precisionaccount");
            int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
            // The percentage is divided by 100 to four decimals, HALF_UP, before use. Example:
            // baseqty 200, limit 10 gives 1.1000 × 200 = 220.0000, then scaled to the base unit
            // precision with its rounding mode.
            bigDecimal = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100),4,RoundingMode.HALF_UP)));
            bigDecimal= bigDecimal.setScale(baseprecision,basepresisiondeal);
        }
        return bigDecimal;
    }
    /**计算入库下限
     * @param orderEntry
     * @return
     */
    private static BigDecimal calLowQty(DynamicObject orderEntry){
        // Returns zero when the entry has no base unit, so inwarmin becomes 0 in that case.
        BigDecimal bigDecimal =BigDecimal.ZERO;
        BigDecimal demandQty = orderEntry.getBigDecimal("baseqty");
        // highlimit here holds rcvinlowlimit, the lower percentage limit.
        BigDecimal highlimit = orderEntry.getBigDecimal("rcvinlowlimit");
        DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
        if(baseunit!=null){
            int baseprecision = baseunit.getInt("precision");
            String baseprecisionaccount = baseunit.getString("precisionaccount");
            int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
            // Subtracts the percentage. Example: baseqty 200, rcvinlowlimit 5 gives 0.9500 × 200 =
            // 190.0000 before scaling.
            bigDecimal = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(BigDecimal.valueOf(100),4,RoundingMode.HALF_UP)));
            bigDecimal= bigDecimal.setScale(baseprecision,basepresisiondeal);
        }
        return bigDecimal;
    }


}
