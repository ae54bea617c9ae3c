/*
 * Maintains serial-number relation records ("sbs_billsnrelation") for bill entries and opens the
 * forms that enter, import or view those serial numbers. An entry counts as serial-managed when
 * its material's "bd_materialinventoryinfo" record has "enableserial" set. A toolbar click goes
 * through handleSNNumber, which checks the selected row, builds a parameter map and passes it to
 * showSerialNumberPage to open the matching modal form. Around save and submit,
 * validateCallSNService and operateCallSNSerivce collect the affected bill and entry ids, copy
 * entry-level serial numbers into relations and call the remote "scmc"/"sbs" services. Most
 * methods read rows from "sumentry" for the two report bill types and from "treeentryentity" for
 * all other types.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.common.mftorder.utils.PomDyObjUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 序列号相关处理类
 */
public class SerialNumberHelper {
    /**
     * Used only by operateCallSNSerivce, to log before and after the remote serial-number update.
     */
    private final static Log logger = LogFactory.getLog(SerialNumberHelper.class);

    /**
     * These three keys are compared with ItemClickEvent.getItemKey() in handleSNNumber and serve
     * as case labels in showSerialNumberPage, so they must stay compile-time constants.
     */
    public static final String BARITEM_ENTER_SNNUMBER  = "entersnnumber";  //分录序列号操作 - 录入序列号  (对应单据列表操作id)
    public static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber"; //分录序列号操作 - 导入序列号  (对应单据列表操作id)
    public static final String BARITEM_CHECK_SNNUMBER  = "checksnnumber";  //分录序列号操作 - 查看序列号  (对应单据列表操作id)

    //判断物料是否启用序列号管理
    public static boolean isEnableSerial(DynamicObject material) {
        // A null material counts as not serial-managed, and no query is run for it.
        if (material == null)
            return false;
        // The object passed in supplies only its id. The flag is read from the material's
        // inventory-info record, which is loaded from cache by that id and then replaces the
        // parameter.
        Long materialId = PomDyObjUtil.getDyObjId(material);
        QFilter qFilter = new QFilter("id", QCP.equals, materialId);
        material = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo",
                new QFilter[]{qFilter});
        return material.getBoolean("enableserial");
    }

    /**
     * Only these three bill types are scanned for "afterentity" sub-entries with their own
     * "material1". Every caller uses the result to decide whether to look below the main entries.
     */
    private static boolean getHasSubEntry(String billtype) {
        if("im_assembbill".equals(billtype) || "im_adjustbill".equals(billtype)
                || "im_disassemblebill".equals(billtype)) {
            return true;
        }
        return false;
    }

    /**
     * 判断分录有没有启用了序列号的物料
     * 主分录物料和子分录物料有一个启用了序列号即算
     * @param bill
     * @return
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill) {
        // The bill's type name decides both which entry collection is scanned and whether
        // sub-entries are checked.
        String billtype = bill.getDynamicObjectType().getName();
        boolean isHasSub = getHasSubEntry(billtype);

        //生产相关获取fullEntryName
        String entryName = "treeentryentity";
        // The production report bills keep their rows in "sumentry" instead of the default
        // "treeentryentity".
        if("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
            entryName = "sumentry";
        }

        DynamicObjectCollection billentry = bill.getDynamicObjectCollection(entryName);
        DynamicObject material;
        // Stops at the first serial-enabled material, checking the main entry before its
        // sub-entries. Each check is a cache load, so later rows are not read once one matches. An
        // empty collection returns false.
        for (DynamicObject entry : billentry) {
            // 主分录物料
            material = entry.getDynamicObject("materielinv");
            if (isEnableSerial(material)) {
                return true;
            }
            if(isHasSub) {
                // 子物料
                DynamicObjectCollection subbillentry = entry.getDynamicObjectCollection("afterentity");
                for (DynamicObject subentry : subbillentry) {
                    DynamicObject subMaterial = subentry.getDynamicObject("material1");
                    if (isEnableSerial(subMaterial)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取上游单据序列号主档，关系表无数据时返回null
     * @param billType
     * @param entry
     * @return
     */
    public static Object getUpSnRelationId(String billType, DynamicObject entry) {
        // Follows the entry's link rows back to the source entry and returns the id of the
        // relation record whose entryid equals that source entry id. Returns null when no rule
        // fits, when the link count is not one, or when no relation exists.
        String billEntry_lk=null;
        String billEntry_lk_sid=null;
        EntryType entryType=(EntryType)entry.getDynamicObjectType();
        // billType must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (billType) {
            // 移位单、期初库存单不处理
            case "im_initbill":
            case "im_locationtransfer":
                return null;
            case "im_transinbill":
                // 调入单关联字段固定
                billEntry_lk="invbillentry_lk";
                billEntry_lk_sid="invbillentry_lk_sid";
                break;
            default:
                // 默认规则为 1.单据分录标识 2. 前缀+_lk 3. 前缀+_lk_sid
                // 根据默认规则找不到时返回null
                DynamicProperty property = entryType.getProperty(entryType+"_lk");
                if(property != null) {
                    billEntry_lk = entryType+"_lk";
                    billEntry_lk_sid = entryType+"_lk_sid";
                } else {
                    return null;
                }
                break;
        }
        DynamicObjectCollection linkRows=null;
        Object billSnRelationId=null;
        linkRows=(DynamicObjectCollection)entry.get(billEntry_lk);
        // 只支持上游单据一对一
        if(linkRows!=null && linkRows.size()==1) {
            DynamicObject linkrow=linkRows.get(0);
            Object sourceEntryID=linkrow.get(billEntry_lk_sid);
            QFilter filter = new QFilter("entryid", QCP.equals, sourceEntryID);
            // The relation is matched on entryid alone, and only the "id" column is fetched.
            DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation", "id", filter.toArray());
            billSnRelationId=billSNRelation!=null?billSNRelation.get("id"):null;
        }
        return billSnRelationId;
    }

    /**
     * 快速录入序列号（一条序列号）
     * @param billType
     * @param billId
     * @param entryName
     * @param entryId
     * @param materialId
     * @param serialName
     */
    @Deprecated
    public static void quickInputSerialNumber(String billType, Object billId, String entryName,
                                       Object entryId, Object materialId, String serialName) {
        // A relation is identified by the four fields billtype, entrykey, billid and entryid. When
        // none matches, a new one is created with those fields, without any source information.
        QFilter filter = new QFilter("billtype", QCP.equals, billType)
                .and("entrykey", QCP.equals, entryName).and("billid", QCP.equals, billId).and("entryid", QCP.equals, entryId);
        DynamicObject billSNRelation = BusinessDataServiceHelper.loadSingleFromCache(
                "sbs_billsnrelation", filter.toArray());
        if (billSNRelation == null) {
            billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
            billSNRelation.set("billtype", billType);
            billSNRelation.set("entrykey", entryName);
            billSNRelation.set("billid", billId);
            billSNRelation.set("entryid", entryId);
        }
        DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
        DynamicObject singleSn;
        // An existing single row is reused. Any other count (zero, or for example three rows) is
        // cleared and replaced by one new row, so the relation always ends with exactly one serial
        // at seq 1.
        if (entryEntity.size() == 1) {
            singleSn = entryEntity.get(0);
        } else {
            entryEntity.clear();
            singleSn = entryEntity.addNew();
        }
        singleSn.set("snnumber", serialName);
        singleSn.set("seq", 1);
        singleSn.set("handlestatus", "A");
        // Saves a new relation as well as an updated one.
        SaveServiceHelper.save(new DynamicObject[] { billSNRelation });
    }

    /**
     * 快速录入序列号（一个分录一次多条序列号）
     * @param forceClear
     * @param billType
     * @param billId
     * @param entryName
     * @param allEntrySerials: 所有分录的序列号集合，格式如下
     *                              key 分录id
     *                              value:
     *                                  【
     *                                     {
     *                                       snnumber: 序列号
     *                                       invorg: 货主id
     *                                       imei: IMEI
     *                                       meid: MEID
     *                                       supplyid: 客户id/供应商id
     *                                     }
     *                                   , {序列号2}, …
     *                                  】
     * @param entrySrcMap 分录上游信息，key 分录id
     */
    public static void quickFullInputSerialNumber(Boolean forceClear, String billType, Long billId, String entryName,
                                                  Map<Long, List<Map<String, Object>>> allEntrySerials,
                                                  Map<Long, Map<String, Object>> entrySrcMap) {
        // Loads the existing relations for every entry in the map with one "in" query, rather than
        // one query per entry.
        QFilter filter = new QFilter("billtype", QCP.equals, billType)
                .and("entrykey", QCP.equals, entryName).and("billid", QCP.equals, billId)
                .and("entryid", QCP.in, allEntrySerials.keySet());
        Map<Object, DynamicObject> billSNRelationsById = BusinessDataServiceHelper.loadFromCache(
                "sbs_billsnrelation", filter.toArray());

        // Re-keys the loaded relations by entryid. If two relations shared an entryid, the one
        // read later would win.
        Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.size());
        for (DynamicObject billSNRelation : billSNRelationsById.values()) {
            Long entryId = billSNRelation.getLong("entryid");
            billSNRelationsByEntryId.put(entryId, billSNRelation);
        }

        List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
            Long entryId = entrySerials.getKey();
            List<Map<String, Object>> serialList = entrySerials.getValue();

            DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);
            // Source-bill fields are filled only when the relation is created here. An existing
            // relation keeps whatever source information it already had.
            if (billSNRelation == null) {
                billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
                billSNRelation.set("billtype", billType);
                billSNRelation.set("entrykey", entryName);
                billSNRelation.set("billid", billId);
                billSNRelation.set("entryid", entryId);

                // 存储上游信息
                if(entrySrcMap!=null) {
                    Map<String,Object> entrySrc=entrySrcMap.get(entryId);
                    if(entrySrc!=null){
                        billSNRelation.set("srcbilltype", entrySrc.get("srcbilltype"));
                        billSNRelation.set("srcbillid", entrySrc.get("srcbillid"));
                        billSNRelation.set("srcentrykey", entrySrc.get("srcentrykey"));
                        billSNRelation.set("srcentryid", entrySrc.get("srcentryid"));
                        billSNRelation.set("srcisreq", entrySrc.get("srcisreq"));
                    }
                }
            }
            DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
            // forceClear is unboxed, so it must not be null when rows exist. With rows present and
            // forceClear false, the entry is skipped entirely and left out of the save list. With
            // forceClear true, the old rows are replaced.
            if (entryEntity.size() > 0) {
                if (forceClear) {
                    entryEntity.clear();
                } else {
                    continue;
                }
            }

            // seq follows list position, so three serials get seq 1, 2 and 3. The map entries are
            // copied afterwards, so a "seq" or "handlestatus" key in a serial map overrides these
            // defaults.
            for (int i = 1; i <= serialList.size(); i++) {
                Map<String, Object> serial = serialList.get(i-1);

                DynamicObject singleSn = entryEntity.addNew();
                singleSn.set("handlestatus", "A");
                singleSn.set("seq", i);
                for (Map.Entry<String, Object> serialItem : serial.entrySet()) {
                    singleSn.set(serialItem.getKey(), serialItem.getValue());
                }
            }
            billSNRelationsForSave.add(billSNRelation);
        }
        // All changed relations are saved in one call, and no call is made when every entry was
        // skipped or the map was empty.
        if (!billSNRelationsForSave.isEmpty())
            SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
    }

    /**
     * 快速录入序列号（一个物料一次多条序列号）
     * @param billType
     * @param billId
     * @param entryName
     * @param entryId
     * @param srcbilltype
     * @param srcbillid
     * @param srcentrykey
     * @param srcentryid 上游单据来源
     * @param materialId
     * @param serialItems: 序列号列表，格式如下
     *                        【
     *                           {
     *                             snnumber: 序列号
     *                             seq: 序号
     *                             invorg: 货主id
     *                             imei: IMEI
     *                             meid: MEID
     *                           }
     *                           , {序列号2}, …
     *                         】
     */
    public static void quickBatchInputSerialNumber(String billType, Object billId, String entryName,
                                                   Object entryId, String srcbilltype, Long srcbillid,
                                                   String srcentrykey, Long srcentryid,
                                                   Object materialId, List<Map<String, Object>> serialItems) {
        // Uses the same four-field lookup as the other quick-input methods. The source fields are
        // written only when the relation is new.
        QFilter filter = new QFilter("billtype", QCP.equals, billType)
                .and("entrykey", QCP.equals, entryName).and("billid", QCP.equals, billId).and("entryid", QCP.equals, entryId);
        DynamicObject billSNRelation = BusinessDataServiceHelper.loadSingleFromCache(
                "sbs_billsnrelation", filter.toArray());

        if (billSNRelation == null) {
            billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
            billSNRelation.set("billtype", billType);
            billSNRelation.set("entrykey", entryName);
            billSNRelation.set("billid", billId);
            billSNRelation.set("entryid", entryId);
            //上游来源
            billSNRelation.set("srcbilltype", srcbilltype);
            billSNRelation.set("srcbillid", srcbillid);
            billSNRelation.set("srcentrykey", srcentrykey);
            billSNRelation.set("srcentryid", srcentryid);
        }

        DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
        //一把清除原序列号数据
        entryEntity.clear();

        //serialItems 保存了所有的序列号信息，保存到序列号明细中
        for (Map<String, Object> serialItem : serialItems) {
            DynamicObject singleSn = entryEntity.addNew();
            singleSn.set("snnumber", serialItem.get("snnumber"));
            // Unlike quickFullInputSerialNumber, seq comes from the item itself, and only these
            // five keys are copied; any other keys in an item are ignored.
            singleSn.set("seq", serialItem.get("seq"));
            singleSn.set("invorg", serialItem.get("invorg"));
            singleSn.set("imei", serialItem.get("imei"));
            singleSn.set("meid", serialItem.get("meid"));
            singleSn.set("handlestatus", "A");
        }

        SaveServiceHelper.save(new DynamicObject[] { billSNRelation });
    }

    /***
     * 将分录上的序列号信息，迁移录入到分录关联关系中。
     * @param bills
     * @param entryName
     */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryName) {
        // The bill type is taken from the first bill and applied to all bills, so the array must
        // be non-empty and hold a single bill type.
        String billtype = bills[0].getDataEntityType().getName();
        for (DynamicObject bill : bills) {
            // A primary key of 0 or less marks a bill that has not been saved; such bills are
            // skipped because no relation can point at them yet.
            long billid = (Long) bill.getPkValue();
            // 未保存的单据不处理
            if (billid > 0) {
                DynamicObject org = SerialNumberHelper.getBillMainOrg(bill, billtype);
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
                Map<Long, List<Map<String, Object>>> allEntrySerials = new HashMap<>(entries.size());
                for (DynamicObject entry : entries) {
                    //只处理保存后的分录信息
                    long entryid = (Long) entry.getPkValue();
                    // Entries without a saved id are skipped for the same reason.
                    if(entryid>0) {
                        String serialnumber = entry.getString("serialnumber");
                        // Only entries whose own "serialnumber" field is filled are collected.
                        // Each becomes a one-element serial list whose invorg is the bill's main
                        // org.
                        if (!StringUtils.isBlank(serialnumber)) {
                            List<Map<String, Object>> serialList = new ArrayList<>(1);
                            Map<String, Object> serial = new HashMap<>(2);
                            serial.put("snnumber", serialnumber);
                            serial.put("invorg", org != null ? org.getPkValue() : null);
                            serialList.add(serial);

                            allEntrySerials.put((Long) entryid, serialList);
                        }
                    }
                }

                // forceClear is true, so any serials already in these relations are replaced by
                // the entry's single serial. The empty source map means newly created relations
                // get no source fields.
                if (!allEntrySerials.isEmpty())
                    SerialNumberHelper.quickFullInputSerialNumber(true, billtype, billid,
                            entryName, allEntrySerials, Collections.emptyMap());
            }
        }
    }

    /**
     * Opens the import form as a modal and registers a close callback with action id
     * "sbs_importsn", so the calling plugin is notified when the form closes.
     */
    public static void showPageImportSNNumber(AbstractFormPlugin bill,
            Map<String, Object> showImportSNNumberParam) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sbs_importsn");
        showParameter.setCustomParams(showImportSNNumberParam);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(bill, "sbs_importsn"));
        bill.getView().showForm(showParameter);
    }

    public static void showPageEnterSNNumber(AbstractFormPlugin bill,
            Map<String, Object> showEnterSNNumberParam) {
        SerialNumberHelper.showPageEnterSNNumber(bill.getView(), showEnterSNNumberParam);
    }

    public static void showPageEnterSNNumber(IFormView view,
            Map<String, Object> showEnterSNNumberParam) {
        // Opens the relation form itself. When "billsnrelationid" is present, that record is
        // opened; otherwise no pk is set and the form opens without an existing record.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter
                .setCaption(ResManager.loadKDString("录入序列号", "SerialNumberHelper_0", "bd-mpdm-business"));
        baseShowParameter.setFormId("sbs_billsnrelation");
        Object relationId = showEnterSNNumberParam.get("billsnrelationid");
        if (relationId != null) {
            baseShowParameter.setPkId(relationId);
        }
        baseShowParameter.setCustomParams(showEnterSNNumberParam);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(baseShowParameter);
    }

    public static void showPageCheckSNNumber(AbstractFormPlugin bill,
            Map<String, Object> showCheckSNNumberParam) {
        SerialNumberHelper.showPageCheckSNNumber(bill.getView(), showCheckSNNumberParam);
    }

    public static void showPageCheckSNNumber(IFormView view,
            Map<String, Object> showCheckSNNumberParam) {
        // Opens the view-only form modally, with no close callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sbs_checksn");
        showParameter.setCustomParams(showCheckSNNumberParam);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        // Gathers the selected entry's context, rejects rows that cannot take serial numbers,
        // resolves which relation record applies, and then hands the parameters to
        // showSerialNumberPage.
        IDataModel model = plugin.getView().getModel();
        IFormView view = plugin.getView();
        String itemKey = evt.getItemKey();
        DynamicObject bill = model.getDataEntity();
        Object pkValue = bill.getPkValue();
        MainEntityType billtypeEntity = model.getDataEntityType();
        String billtype = billtypeEntity.getName();
        DynamicObject org = SerialNumberHelper.getBillMainOrg(bill, billtype);

        //生产相关获取fullEntryName
        String entryName = "treeentryentity";
        if ("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
            entryName = "sumentry";
        }

        EntryGrid entry = view.getControl(entryName);
        int[] selectRows = entry.getSelectRows();
        // Exactly one selected row is required; zero rows or several rows only produce a tip.
        if (selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "SerialNumberHelper_1", "bd-mpdm-business"));
            return;
        }
        DynamicObject entryData = model.getEntryEntity(entryName).get(selectRows[0]);

        // 判断仓库字段
        long warehouseId;
        long locationId;
        // The warehouse and location sent to the form depend on the bill type. Types not listed,
        // or empty fields, give 0.
        if ("im_transdirbill".equals(billtype) || "im_invinspectbill".equals(billtype)) {
            DynamicObject warehouse = entryData.getDynamicObject("outwarehouse");
            warehouseId = warehouse == null ? 0 : (Long) warehouse.getPkValue();
            DynamicObject location = entryData.getDynamicObject("outlocation");
            locationId = location == null ? 0 : (Long) location.getPkValue();
        } else if ("im_locationtransfer".equals(billtype)) {
            DynamicObject warehouse = entryData.getDynamicObject("warehouse");
            warehouseId = warehouse == null ? 0 : (Long) warehouse.getPkValue();
            DynamicObject location = entryData.getDynamicObject("outlocation");
            locationId = location == null ? 0 : (Long) location.getPkValue();
        } else if ("pom_mftorder".equals(billtype)) {
            DynamicObject warehouse = entryData.getDynamicObject("warehouse");
            warehouseId = warehouse == null ? 0 : (Long) warehouse.getPkValue();
            DynamicObject location = entryData.getDynamicObject("location");
            locationId = location == null ? 0 : (Long) location.getPkValue();
        } else {
            warehouseId = 0;
            locationId = 0;
        }

        DynamicObject material = entryData.getDynamicObject("materielinv");

        //生产相关获取baseQty及unit - 此字段需根据序列号配置动态获取
        String baseQtyStr = "baseqty";
        // This is only the fallback quantity field. getSerialQtyKey replaces it when a
        // serial-number bill config exists for the bill.
        if("pom_mftorderreport".equals(billtype)) {
            baseQtyStr = "completbsqty";
        } else if("sfc_processreportbill".equals(billtype)) {
            baseQtyStr = "completbaseqty";
        }

        //基本数量，动态获取
        String serialQtyKey  = getSerialQtyKey(billtype, entryName, (Long) pkValue, baseQtyStr);
        String serialUnitKey = getSerialUnitKey(billtypeEntity, entryName, serialQtyKey);

        // Both values are read before the material checks below. The unit is checked for null
        // afterwards, but the quantity is not.
        DynamicObject baseUnit = entryData.getDynamicObject(serialUnitKey);
        BigDecimal baseQty = entryData.getBigDecimal(serialQtyKey);

        if (material == null) {
            view.showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。", "SerialNumberHelper_2",
                    "bd-mpdm-business"));
            return;
        }

        if (!isEnableSerial(material)) {
            view.showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。", "SerialNumberHelper_3",
                    "bd-mpdm-business"));
            return;
        }

        if (baseUnit == null) {
            view.showTipNotification(ResManager.loadKDString("当前计量单位为空，请先选择计量单位。", "SerialNumberHelper_4",
                    "bd-mpdm-business"));
            return;
        }

        Object entryid = entryData.getPkValue();
        // The parameter map carries the entry context to the opened form. qty is the base quantity
        // truncated to an int, so 2.7 becomes 2.
        Map<String, Object> param = new HashMap<>();
        param.put("material", material.getPkValue());
        param.put("unit", baseUnit.getPkValue());
        // 基本单位数量
        param.put("qty", baseQty.intValue());
        // 单据id
        param.put("billid", pkValue);
        // 单据类型
        param.put("billtype", billtype);
        // 单据分录id
        param.put("entryid", entryid);
        // 单据分录标识名
        param.put("entrykey", entryName);
        // 货主组织
        param.put("invorg", org != null ? org.getPkValue() : null);
        // 仓库、仓位
        param.put("curwarehous", warehouseId);
        param.put("curlocation", locationId);

        // 未保存的单据查看序列号时，取上游单据的序列号关系
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        // The upstream relation in the else branch is used only for viewing on a bill that has not
        // been saved. Entering or importing always needs a saved bill and a saved entry.
        if (isFromDataBase || !BARITEM_CHECK_SNNUMBER.equals(itemKey)) {
            // Reached by an unsaved bill only when the action is enter or import, so the not-saved
            // tip is shown for those actions.
            if (pkValue == null || pkValue.equals(0L) || !isFromDataBase) {
                view.showTipNotification(ResManager.loadKDString("当前单据未保存，无法添加序列号。",
                        "SerialNumberHelper_5", "bd-mpdm-business"));
                return;
            } else if (entryid == null || entryid.equals(0L)) {
                view.showTipNotification(ResManager.loadKDString("当前分录未保存，无法添加序列号。",
                        "SerialNumberHelper_6", "bd-mpdm-business"));
                return;
            } else {
                String serialnumber = entryData.getString("serialnumber");
                // A serial number typed on the entry itself blocks enter and import. For view, it
                // is first written into the relation (replacing old rows) so that the view form
                // shows it.
                if (!StringUtils.isBlank(serialnumber)) {
                    if (BARITEM_ENTER_SNNUMBER.equals(itemKey)
                            || BARITEM_IMPORT_SNNUMBER.equals(itemKey)) {
                        view.showTipNotification(ResManager.loadKDString("序列号已在物料明细中录入，请勿重复录入/导入。",
                                "SerialNumberHelper_7", "bd-mpdm-business"));
                        return;
                    } else if (BARITEM_CHECK_SNNUMBER.equals(itemKey)) {
                        List<Map<String, Object>> serialList = new ArrayList<>(1);
                        Map<String, Object> serial = new HashMap<>(2);
                        serial.put("snnumber", serialnumber);
                        serial.put("invorg", org != null ? org.getPkValue() : null);
                        serialList.add(serial);
                        Map<Long, List<Map<String, Object>>> allEntrySerials = Collections
                                .singletonMap((Long) entryid, serialList);
                        SerialNumberHelper.quickFullInputSerialNumber(true, billtype, (Long) pkValue,
                                entryName, allEntrySerials, Collections.emptyMap());
                    }
                }

                // 分录id
                QFilter filter = new QFilter("billtype", QCP.equals, billtype)
                        .and("entrykey", QCP.equals, entryName).and("billid", QCP.equals, pkValue).and("entryid", QCP.equals, entryid);
                // The lookup runs after the possible sync above, so a relation created there is
                // found. If no relation exists, the key is left out and the enter form opens
                // without a record.
                DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation",
                        "id", filter.toArray());
                if (billSNRelation != null) {
                    param.put("billsnrelationid", billSNRelation.get("id"));
                }
            }
        }else {
            // May put a null id when no single upstream link or relation exists.
            Object billSnRelationId = getUpSnRelationId(billtype, entryData);
            param.put("billsnrelationid", billSnRelationId);
        }

        showSerialNumberPage(plugin, itemKey, param);
    }

    /**
     * 获取单据主表货主
     * @param bill
     * @param billtype
     * @return
     */
    private static DynamicObject getBillMainOrg(DynamicObject bill, String billtype) {
        // The direct transfer bill uses "outorg" as its owner org; every other type uses "org".
        DynamicObject org;
        if ("im_transdirbill".equals(billtype)) {
            org = (DynamicObject) bill.get("outorg");
        } else {
            org = (DynamicObject) bill.get("org");
        }
        return org;
    }

    private static void showSerialNumberPage(AbstractFormPlugin plugin, String itemKey, Map<String, Object> param) {
        IDataModel model = plugin.getView().getModel();
        IFormView view = plugin.getView();
        // Any other item key does nothing. A null key would throw NullPointerException in the
        // String switch.
        switch (itemKey) {
            case BARITEM_CHECK_SNNUMBER:
                SerialNumberHelper.showPageCheckSNNumber(plugin, param);
                break;
            case BARITEM_ENTER_SNNUMBER:
                // Enter and import require billstatus "A"; viewing has no status check.
                if (!"A".equals(model.getValue("billstatus"))) {
                    view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能录入序列号。",
                            "SerialNumberHelper_8", "bd-mpdm-business"));
                } else {
                    SerialNumberHelper.showPageEnterSNNumber(plugin, param);
                }
                break;
            case BARITEM_IMPORT_SNNUMBER:
                if (!"A".equals(model.getValue("billstatus"))) {
                    view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能导入序列号。",
                            "SerialNumberHelper_9", "bd-mpdm-business"));
                } else if (SerialNumberHelper.checkExistBotpSrcSeq(param)) {
                    view.showTipNotification(ResManager.loadKDString(
                            "上游单据没有序列号关联时才能导入序列号。", "SerialNumberHelper_10",
                            "bd-mpdm-business"));
                } else {
                    SerialNumberHelper.showPageImportSNNumber(plugin, param);
                }
                break;
        }
    }

    /**
     * 业务类服务统一校验序列号处理，单据有序列号启用物料时，自动进行序列号关系维护
     * @param bills
     * @param operate: 操作属性（save,submit）
     * @return
     */
    public static Map<Object, List<String>> validateCallSNService(Collection<DynamicObject> bills, String operate) {
        // A null or empty collection returns an empty map, with no remote calls.
        if(bills == null || bills.size() == 0) {
            return new HashMap<>(0);
        }

        List<Long> billIdList = new ArrayList<>(bills.size());//所有单据
        List<Long>   hasSNBillIdList = new ArrayList<>(bills.size());//有序列号的单据
        List<Object> hasSNentryIdList = new ArrayList<>(16);//有序列号的分录

        // billtype, isFromDataBase, isHasSubEntry and billSingle are taken from the first bill
        // only and applied to the whole batch.
        String billtype = null;
        boolean isFromDataBase = true;
        // Stays true unless a new entry (id 0) of a dirty single-bill submit carries a typed
        // serial number.
        boolean notExistSingleSerialRow = true; // 新增分录上没有序列号的标识
        boolean isHasSubEntry = false;
        int billsize = bills.size();
        boolean dirtyFlag = false;
        DynamicObject billSingle = null;
        for(DynamicObject bill : bills) {
            if(billtype == null) {
                billtype = bill.getDynamicObjectType().getName();
                isFromDataBase = bill.getDataEntityState().getFromDatabase();
                isHasSubEntry = SerialNumberHelper.getHasSubEntry(billtype);
                billSingle = bill;
            }

            Long billid = (Long)bill.getPkValue();
            billIdList.add(billid);
            //有启用了序列号物料才维护序列号
            if (SerialNumberHelper.isInvBillEnableSerial(bill)) {
                //虚拟单据、期初库存单据不处理
                if (!InvBillHelper.isVirtualBill(bill) && !InvBillHelper.isInitBill(bill)) {
                    hasSNBillIdList.add(billid);
                    // Entry ids are collected only for save, or for a submit of exactly one bill.
                    if(operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
                        putSNentryids(hasSNentryIdList, bill, isHasSubEntry);
                    }
                }
            }
            // The dirty check and the new-entry scan apply only to a submit of exactly one bill.
            // The scan is skipped for bill types with sub-entries.
            if(billsize == 1 && operate.equals("submit")) {
                dirtyFlag = checkDirtyFlag(bill, isHasSubEntry);
                if(dirtyFlag && !isHasSubEntry) {
                    String entryName = "treeentryentity";
                    if ("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
                        entryName = "sumentry";
                    }
                    DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entryName);
                    // 判断新增分录上是否录入了序列号
                    for(DynamicObject billentry : billentries) {
                        long entryid = (Long)billentry.getPkValue();
                        if(entryid == 0) { // 新增
                            String serialnumber = billentry.getString("serialnumber");
                            if(!StringUtils.isBlank(serialnumber)) {
                                notExistSingleSerialRow = false;
                            }
                        }
                    }
                }
            }
        }
        // 将分录上的序列号同步到关联关系，只支持单单据提交
        if(isFromDataBase) {
            if(notExistSingleSerialRow) {
                if(!hasSNBillIdList.isEmpty() && !isHasSubEntry) {
                    if (billsize == 1 && operate.equals("submit") && dirtyFlag) {
                        String entryName = "treeentryentity";
                        if ("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
                            entryName = "sumentry";
                        }
                        SerialNumberHelper.copySerialnumToRel(new DynamicObject[]{billSingle}, entryName);
                    }
                }
            }
        }
        // The delete check gets every bill id and the serial-managed entry ids, so the service can
        // compare them against the existing relations.
        if(operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService",
                    "validateSNByBillDelEntry", new Object[]{billtype, operate, billIdList, hasSNentryIdList});
        }

        // With no serial-managed bill the result is empty. Save also returns empty. A submit of
        // saved bills without new typed serials is validated remotely (single-bill form when one
        // dirty bill). Otherwise a save-first message is returned under the first serial bill's
        // id.
        if(!hasSNBillIdList.isEmpty()) {
            if(operate.equals("save")) {
                return new HashMap<>(0);
            } else {
                if (isFromDataBase && notExistSingleSerialRow) {
                    if (billsize == 1 && operate.equals("submit") && dirtyFlag) {
                        Map<Object, List<String>> errorMessageData = (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService",
                                "validateSNBySingleBillOperate", new Object[]{billtype, operate, billSingle});
                        return errorMessageData;
                    }

                    Map<Object, List<String>> errorMessageData = (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService",
                            "validateSNByBillOperate", new Object[]{billtype, operate, hasSNBillIdList});
                    return errorMessageData;
                } else {
                    // 单据未保存或新增分录已录入序列号时，提示先保存
                    Long billid = hasSNBillIdList.get(0);
                    String message = ResManager.loadKDString("包含序列号控制的单据请先保存后再提交。", "SerialNumberHelper_11", "bd-mpdm-business");
                    Map<Object, List<String>> errorMessageData = new HashMap<>(1);
                    errorMessageData.put(billid, Collections.singletonList(message));
                    return errorMessageData;
                }
            }
        } else {
            return new HashMap<>(0);
        }
    }
    // 业务类服务统一删除/同步序列号分录处理
    public static void operateCallSNSerivce(DynamicObject[] bills, String operate) {
        // A null or empty array returns at once.
        if(bills == null || bills.length == 0) {
            return;
        }

        Set<Object> billIdSet = new HashSet<>(bills.length);
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
        Set<Object> hasSNentryIdSet = new HashSet<>(16);

        // The type and billno come from the first bill; billno is used only in the debug log.
        String billtype = bills[0].getDynamicObjectType().getName();
        String billno = bills[0].getString("billno");
        boolean isHasSubEntry = SerialNumberHelper.getHasSubEntry(billtype);
        int billsize = bills.length;
        for(DynamicObject bill : bills) {
            Long billid = (Long)bill.getPkValue();
            billIdSet.add(billid);
            //有启用了序列号物料才维护序列号
            if(SerialNumberHelper.isInvBillEnableSerial(bill)) {
                //虚拟单据、期初库存单据不处理
                if(!InvBillHelper.isVirtualBill(bill) && !InvBillHelper.isInitBill(bill)) {
                    hasSNBillIdList.add(billid);
                }
            }
            // Entry ids are gathered only for a submit of exactly one bill, because only that case
            // deletes leftover relations.
            if(billsize == 1 && operate.equals("submit")) {
                putSNentryids(hasSNentryIdSet, bill, isHasSubEntry);
            }
        }
        // 序列号关系 - 提交后删除剩余关系
        if(billsize == 1 && operate.equals("submit")) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService",
                    "deleteSurplusRelation", new Object[]{billtype, billIdSet, hasSNentryIdSet});
        }

        // 最后调用序列号服务
        if (hasSNBillIdList.isEmpty())
            return;

        logger.debug("BillTplOp:调用序列号服务，执行序列号主档更新【" + operate + "】" + billno);
        Map<String,Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "scmc", "sbs", "SerialNumberService", "handleSNByBillOperate",
                new Object[]{billtype, operate, hasSNBillIdList});
        logger.debug("BillTplOp:调用序列号服务完成");

        // Only an explicit "result" whose text does not parse as true raises an error, carrying
        // "failreason". A missing "result" key passes silently.
        Object resultInfo = result.get("result");
        if(resultInfo != null && !Boolean.parseBoolean(resultInfo.toString())) {
            // 出现错误直接抛出异常
            throw new KDBizException(result.get("failreason").toString());
        }
    }
    // 放入需要操作序列号的entryid
    // 同一分录id可能会加入多次，调用方过滤掉重复id即可
    private static void putSNentryids(Collection<Object> hasSNentryIdCollection,
                                      DynamicObject bill, boolean isHasSubEntry) {
        // The main material is reloaded from inventory info, as in isEnableSerial, but a missing
        // record is skipped instead of dereferenced. The sub-entry flag is read straight from
        // "material1" without a reload. Ids are added as Long values.
        String billtype = bill.getDynamicObjectType().getName();
        //生产相关获取fullEntryName
        String entryName = "treeentryentity";
        if("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
            entryName = "sumentry";
        }

        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entryName);
        for (DynamicObject billentry : billentries) {
            DynamicObject material=billentry.getDynamicObject("materielinv");
            Long materialId= PomDyObjUtil.getDyObjId(material);
            QFilter qFilter = new QFilter("id", QCP.equals, materialId);
            material = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinventoryinfo",
                    new QFilter[]{qFilter});
            if (material != null && material.getBoolean("enableserial")) {
                hasSNentryIdCollection.add((Long)billentry.getPkValue());
            }
            if(isHasSubEntry) {
                DynamicObjectCollection  subentries = billentry.getDynamicObjectCollection("afterentity");
                for (DynamicObject subentry : subentries) {
                    DynamicObject submaterial = subentry.getDynamicObject("material1");
                    if (submaterial != null && submaterial.getBoolean("enableserial")) {
                        hasSNentryIdCollection.add((Long)subentry.getPkValue());
                    }
                }
            }
        }
    }
    //单据产生脏数据的列，进行过滤
    private static List<String> ignoreColumns=Arrays.asList("billstatus","auditor","auditdate","auditor_id");
    /**
     * Returns true if anything besides status and audit fields changed. It checks, in order: dirty
     * header properties (excluding ignoreColumns), removed items on the header, then each entry's
     * dirty or removed state. A sub-entry is checked only when its entry is clean. For example, a
     * bill where only billstatus and auditor changed counts 0 dirty properties and goes on to the
     * entry check.
     */
    private static boolean checkDirtyFlag(DynamicObject bill, boolean  isHasSubEntry) {
        DataEntityState state = bill.getDataEntityState();
        long dirtySize=state.GetDirtyProperties().stream().filter(dirtyProp -> {
            if(ignoreColumns.contains(dirtyProp.getName())){
                return false;
            }
            return true;
        }).count();
        if(dirtySize > 0 || state.getRemovedItems()) {
            return true;
        }
        String billtype = bill.getDynamicObjectType().getName();
        //生产相关获取fullEntryName
        String entryName = "treeentryentity";
        if("pom_mftorderreport".equals(billtype) || "sfc_processreportbill".equals(billtype)) {
            entryName = "sumentry";
        }
        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entryName);
        for (DynamicObject billentry : billentries) {
            state = billentry.getDataEntityState();
            if(!state.getDataEntityDirty() && !state.getRemovedItems()) {
                // 此处要注意影响性能
                if(isHasSubEntry) {
                    DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
                    for (DynamicObject subentry : subentries) {
                        state = subentry.getDataEntityState();
                        if(state.getDataEntityDirty()) {
                            return true;
                        }
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }
    // 判断是否存在botp下推关系，根据用于查看序列号表单参数来判断
    private static boolean checkExistBotpSrcSeq(Map<String, Object> param) {
        // The values are cast as handleSNNumber stored them: billid is the bill pk and entryid is
        // the entry pk, both Long.
        Long billid = (Long)param.get("billid");
        String billtype = (String)param.get("billtype");
        Long entryid = (Long)param.get("entryid");
        String entrykey = (String)param.get("entrykey");
        // 源单数据是否存在判断
        boolean srcSeqFlag = QueryServiceHelper.exists("sbs_billsnrelation",
                new QFilter("billtype", QCP.equals, billtype).and("billid", "=", billid)
                        .and("entrykey", QCP.equals, entrykey).and("entryid", QCP.equals, entryid)
                        .and("srcbillid", "!=", 0).toArray());
        // True when this entry's relation exists and records a nonzero srcbillid, meaning it came
        // from an upstream bill.
        return srcSeqFlag;
    }

    /**
     * 获取序列号单据配置上配置的基本数量字段
     * @param billtype
     * @param entrytype
     * @param  billid
     * @param  defaultQtyKey 基础单位数量默认取值
     * @return
     */
    public static String getSerialQtyKey(String billtype, String entrytype, Long billid,String defaultQtyKey) {
        // With a config, its "snbaseqtycol" value is cut to its last dotted segment to get the
        // field key; without one, the caller's default key is used.
        DynamicObject cfg = SNBillConfigHelper.getSNBillConfigByBillId(billtype, entrytype, billid);
        String serialQtyKey = null;
        if (cfg != null) {
            serialQtyKey = getPureKey(cfg.getString("snbaseqtycol"));
        } else {
            serialQtyKey = defaultQtyKey;
        }
        return serialQtyKey;
    }

    public static String getSerialUnitKey(MainEntityType billtypeEntity, String entrytype,
            String serialQtyKey) {
        // The entry name must match an entity of the bill type, and serialQtyKey must name a
        // quantity field on that entry. Otherwise the lookup or the QtyProp cast fails. The unit
        // key is taken from the field's related unit.
        Map<String, IDataEntityProperty> allEntryFields = ((EntityType) billtypeEntity.getAllEntities()
                .get(entrytype)).getFields();
        QtyProp serialQtyProp = (QtyProp) allEntryFields.get(serialQtyKey);
        return serialQtyProp.getRelatedUnit();
    }

    private static String getPureKey(String currentKey) {
        // Keeps the text after the last dot, so "entry.qtyfield" becomes "qtyfield"; a key without
        // a dot is returned unchanged.
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        } else {
            return currentKey;
        }
    }

}
