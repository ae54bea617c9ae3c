/*
 * Matches lot numbers on bill entry rows against lot master records and opens a modal
 * lot-selection form for a single entry row, all through the remote LotMainFileService. Both show
 * methods first check the application parameter and then ask the service for the lot master config
 * of the entry's batchno field. They then open form "mpdm_selectlot", passing the config's
 * lotidfield, the field path and a serialized filter, with a close callback keyed by the same id
 * so the calling plugin receives the choice. matchBillLotId picks per-object matching or batch
 * matching by bill ID, writes the returned lot IDs into qualifying entry rows, and raises one
 * KDBizException listing every row that came back with a negative result.
 */
package kd.bd.mpdm.business.lotmain;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 批次主档相关处理
 */
public class MftOrderSelectLotMain {
    private static final Log logger = LogFactory.getLog(MftOrderSelectLotMain.class);
    /**
     * Key of the switch read from the sbs_scmcapplevelparam parameter group by isUseLotMainFile.
     */
    private static final String ENABLE_LOT_MAIN_FILE = "INV0003";
    /**
     * Used both as the form id and as the close-callback action id, so the plugin's close handler
     * can tell that the returning form is the lot selection.
     */
    private static final String SELECTLOT = "mpdm_selectlot";

    /**
     * Works on the row currently selected in entry entityNum of the model's own bill; when no lot
     * master config is found it returns without a tip and shows no form.
     */
    public static void showPageLotMainfileList(IFormPlugin form, IFormView view, IDataModel model, String entityNum) {
        if (!isUseLotMainFile()) {
            view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "MftOrderSelectLotMain_0", "bd-mpdm-business", new Object[0]));
            return;
        }

        DynamicObject bill = model.getDataEntity();
        int rowIndex = model.getEntryCurrentRowIndex(entityNum);
        DynamicObject selectEntry = model.getEntryRowEntity(entityNum, rowIndex);

        // For example, entityNum "billentry" gives "billentry.batchno"; the same path goes to the
        // config lookup, the filter lookup and the form parameters.
        String lotnumField = new StringBuilder().append(entityNum).append(".").append("batchno").toString();
        String billtype = bill.getDataEntityType().getName();
        // The service receives the bill type name, the entry type name, the whole bill and the lot
        // field path.
        Set<DynamicObject> cfgDynamicObject = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                new Object[]{billtype, selectEntry.getDataEntityType().getName(), bill, lotnumField});
        // An empty or null config set means this field is not set up for lot master, so nothing is
        // shown.
        if (cfgDynamicObject == null || cfgDynamicObject.size() == 0) {
            return;
        }
        // Only the first element of the returned set is used; when several configs come back, the
        // set's iteration order decides which one.
        String lotidfield = new ArrayList<>(cfgDynamicObject).get(0).getString("lotidfield");
        QFilter filter = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainfFileFilterByLotnum",
                new Object[]{bill, selectEntry, lotnumField});

        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("formId", SELECTLOT);
        paramMap.put("lotidfield", lotidfield);
        paramMap.put("lotnumField", lotnumField);
        // The QFilter is passed as a serialized string inside the custom parameters; a null filter
        // is passed as null.
        paramMap.put("filter", filter != null ? filter.toSerializedString() : null);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback targets the calling plugin, so the selected lot is handled in that plugin's
        // close event under the SELECTLOT key.
        showParameter.setCloseCallBack(new CloseCallBack(form, SELECTLOT));
        view.showForm(showParameter);
    }


    /**
     * Batch-operation variant: the current row of the batch entry holds the target bill id in
     * "targetbillid". That bill is loaded from the database, and the entry row with the same
     * primary key is found, or a new one is appended if none matches. The batch row's values are
     * copied onto that row so the config and filter see the user's edits. The loaded bill is not
     * saved here.
     */
    public static void showPageLotMainfileListForBatchOp(IFormPlugin form, IFormView view, IDataModel model, String targetEntityName,
                                                         String targetEntryName, String batchEntryName){
        if (!isUseLotMainFile()) {
            view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "MftOrderSelectLotMain_0", "bd-mpdm-business", new Object[0]));
            return;
        }
        int rowIndex = model.getEntryCurrentRowIndex(batchEntryName);
        DynamicObject selectBatchEntry = model.getEntryRowEntity(batchEntryName, rowIndex);

        MainEntityType targetMetaType = MetadataServiceHelper.getDataEntityType(targetEntityName);
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(selectBatchEntry.getLong("targetbillid"), targetMetaType);

        DynamicObjectCollection targetEntrys = targetBill.getDynamicObjectCollection(targetEntryName);
        DynamicObjectType targetEntryType = targetEntrys.getDynamicObjectType();

        // Primary keys are compared as strings, so the keys only need the same text form, not the
        // same Java type.
        Optional<DynamicObject> entryOption = targetEntrys.stream().filter(targetEntry -> {
            return targetEntry.getPkValue().toString().equals(selectBatchEntry.getPkValue().toString());
        }).findFirst();

        // addNew appends an in-memory row to the loaded collection when no existing row matches.
        DynamicObject selectEntry = entryOption.orElseGet(targetEntrys::addNew);
        // Only properties that the batch row also has are copied; the others keep their loaded
        // values.
        targetEntryType.getProperties().forEach(prop -> {
            if (selectBatchEntry.containsProperty(prop.getName())) {
                selectEntry.set(prop.getName(), selectBatchEntry.get(prop.getName()));
            }
        });

        String lotnumField = new StringBuilder().append(targetEntryName).append(".").append("batchno").toString();
        // Unlike the single-row method, this passes the target entity and entry names directly
        // rather than names taken from the data entity types.
        Set<DynamicObject> cfgDynamicObject = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                new Object[]{targetEntityName, targetEntryName, targetBill, lotnumField});
        if (cfgDynamicObject == null || cfgDynamicObject.size() == 0) {
            return;
        }
        String lotidfield = new ArrayList<>(cfgDynamicObject).get(0).getString("lotidfield");
        QFilter filter = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainfFileFilterByLotnum",
                new Object[]{targetBill, selectEntry, lotnumField});

        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("formId", SELECTLOT);
        paramMap.put("lotidfield", lotidfield);
        paramMap.put("lotnumField", lotnumField);
        paramMap.put("filter", filter != null ? filter.toSerializedString() : null);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(form, SELECTLOT));
        view.showForm(showParameter);
    }



    /**
     * 判断是否启用批号主档
     *
     * @return 是否启用
     */
    public static boolean isUseLotMainFile() {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", ENABLE_LOT_MAIN_FILE);
    }

    /**
     * 匹配单据分录批次主档信息
     *
     * @param bills      待匹配单据数据
     * @param operate    操作
     * @param entityName 分录标识
     */
    public static void matchBillLotId(DynamicObject[] bills, String operate, String entityName) {
        // A null or empty array returns before any service call.
        if (bills == null || bills.length == 0) {
            return;
        }
        // Only the first bill sets billtype and decides dirtyflag; later bills only add their IDs.
        String billtype = null;
        int billsize = bills.length;
        List<Long> billids = new ArrayList<>(billsize);
        // 脏数据标识，true表示当前单据为新增或脏数据
        boolean dirtyflag = false;
        for (DynamicObject bill : bills) {
            if (billtype == null) {
                billtype = bill.getDynamicObjectType().getName();

                // A bill that was not loaded from the database, such as a new one, forces
                // per-object matching.
                boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
                // 非数据库加载的单据按脏数据处理
                if (!isFromDataBase) {
                    dirtyflag = true;
                }

                // The field-level dirty check runs only for a single bill; with several bills
                // loaded from the database the batch-by-ID path is used even if they were edited.
                if (billsize == 1 && checkDirtyFlag(bill, false, entityName)) {
                    dirtyflag = true;
                }
            }

            // The cast requires Long primary keys.
            Long billid = (Long) bill.getPkValue();
            billids.add(billid);
        }

        // Structure: bill number -> entry key "entity.seq" -> lot id column -> lot ID.
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap;
        // 脏数据按单据对象匹配，其他情况按单据ID批量匹配
        if (dirtyflag) {
            // 脏数据单据匹配
            allLotMatchMap = new HashMap<>();
            for (DynamicObject bill : bills) {
                Map<String, Map<String, Map<String, Long>>> singleMatchMap = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "genLotBySingleOperate", new Object[]{billtype, operate, bill});
                // Results are merged by bill number, so a later bill with the same billno replaces
                // the earlier one's entries.
                allLotMatchMap.putAll(singleMatchMap);
            }
        } else {
            // 按单据ID批量匹配
            allLotMatchMap = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "genLotByOperate", new Object[]{billtype, operate, billids});
        }

        if (allLotMatchMap.isEmpty()) {
            return;
        }

        /**
         * Map<单据编码,Map<分录类型,List<Seq>>>
         */
        Map<String, Map<String, List<String>>> errBillsMap = new HashMap<>();

        // Lot objects are loaded only for a single bill; otherwise the map is empty and lot IDs
        // are written as plain longs.
        Map<Object, DynamicObject> lotDynamicObjects = getLotDynamicObjects(billsize, allLotMatchMap);
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            if (!allLotMatchMap.containsKey(billno)) {
                continue;
            }
            // key为实体键值，Map<回填列索引,回填批次ID>
            Map<String, Map<String, Long>> billMatchMap = allLotMatchMap.get(billno);
            DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entityName);

            for (DynamicObject billentry : billentries) {
                // For example, entityName "billentry" and seq 3 give "billentry.3", which must
                // equal the key format the service returns.
                String billentrykey = new StringBuilder(entityName).append('.').append(billentry.get("seq")).toString();
                DynamicObject materielinv = billentry.getDynamicObject("materielinv");
                // 未选择物料、未启用批次或批号未录入，直接下一条
                if (materielinv == null || !materielinv.getBoolean("enablelot") || !StringUtils.isNotBlank(billentry.getString("batchno"))) {
                    continue;
                }
                // A row is recorded once, however many of its lot columns failed.
                Set<String> errCols = setEntryLotidByMatch(billentry, billMatchMap, billentrykey, lotDynamicObjects);
                if (!errCols.isEmpty()) {
                    // A null parent seq records the row as its plain seq.
                    assembErrMap(errBillsMap, billno, billentry, null);
                }
            }
        }
        // 匹配错误的单据信息拼接抛界面
        if (!errBillsMap.isEmpty()) {
            // showMatchErrmsg always throws, so the operation stops after every row is processed;
            // lot IDs already set on other rows stay on the objects.
            showMatchErrmsg(errBillsMap, billtype);
        }

        return;
    }

    /**
     * 界面抛出错误单据信息
     *
     * @param errBillsMap 错误数据容器
     * @param billtype    单据类型
     */
    private static void showMatchErrmsg(Map<String, Map<String, List<String>>> errBillsMap, String billtype) {

        // The bill type's entity map turns each entry type name into its localized display name
        // for the message.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);
        Map<String, EntityType> entrytypes = mainEntityType.getAllEntities();
        StringBuilder errEntryMsgBuilder = new StringBuilder();

        for (Map.Entry<String, Map<String, List<String>>> errBillsEntry : errBillsMap.entrySet()) {
            String billno = errBillsEntry.getKey();
            // Each bill number is followed directly by its entry texts, for example "BN001" +
            // entry name + "第" + "[1, 3]" + "行.", with the seq list printed by List.toString.
            errEntryMsgBuilder.append(billno);
            // Map<分录类型,List<Seq>>
            Map<String, List<String>> errEntriesMap = errBillsEntry.getValue();
            for (Map.Entry<String, List<String>> errEntry : errEntriesMap.entrySet()) {
                String entrytype = errEntry.getKey();
                String entryname = entrytypes.get(entrytype).getDisplayName().getLocaleValue();
                // 数据格式：单据编码 + 分录名称 + 第[序号列表]行.
                errEntryMsgBuilder.append(entryname).append(ResManager.loadKDString("第", "MftOrderSelectLotMain_1", "bd-mpdm-business", new Object[0]))
                        .append(errEntry.getValue()).append(ResManager.loadKDString("行.", "MftOrderSelectLotMain_2", "bd-mpdm-business", new Object[0]));
            }
        }

        // Thrown unconditionally; callers reach this only when errBillsMap is non-empty.
        throw new KDBizException(
                String.format(ResManager.loadKDString("以下单据分录的批号已存在，但物料不一致，请修改：%1$s", "MftOrderSelectLotMain_4", "bd-mpdm-business", new Object[0]), errEntryMsgBuilder.toString()));
    }

    /**
     * 拼接错误数据，抛出界面
     *
     * @param errBillsMap 错误数据容器
     * @param billno      单据编码
     * @param billentry   单据分录
     * @param parantSeq   父分录序号
     */
    private static void assembErrMap(Map<String, Map<String, List<String>>> errBillsMap,
                                     String billno, DynamicObject billentry, String parantSeq) {
        // The seq is stored as text so child rows can use the "parent-child" form.
        String seq = String.valueOf(billentry.getInt("seq"));
        String entrytype = billentry.getDataEntityType().getName();

        // getOrDefault hands back fresh containers when the keys are absent; the puts below attach
        // them, so the list is filled first and then linked into both maps.
        Map<String, List<String>> errEntriesMap = errBillsMap.getOrDefault(billno, new HashMap<>());
        List<String> errEntries = errEntriesMap.getOrDefault(entrytype, new ArrayList<>());
        if (parantSeq != null) {
            // With a parent seq of 2 and a row seq of 5, the stored value is "2-5".
            errEntries.add(new StringBuilder(parantSeq).append('-').append(seq).toString());
        } else {
            errEntries.add(seq);
        }
        if (!errEntriesMap.containsKey(entrytype)) {
            errEntriesMap.put(entrytype, errEntries);
        }
        if (!errBillsMap.containsKey(billno)) {
            errBillsMap.put(billno, errEntriesMap);
        }
    }

    /**
     * 根据单据及实体的键值，获取map中的对应map，对单据中相关字段回填
     *
     * @param billentry    单据分录
     * @param billMatchMap 单据的匹配结果
     * @param billentrykey 分录键值
     * @param objectMap    已加载的批次对象
     * @return 返回存在问题的批次字段
     */
    private static Set<String> setEntryLotidByMatch(DynamicObject billentry, Map<String, Map<String, Long>> billMatchMap, String billentrykey, Map<Object, DynamicObject> objectMap) {

        // An entry key missing from the match map yields an immutable empty set.
        if (billMatchMap.containsKey(billentrykey)) {
            Set<String> errCols = new HashSet<>();
            // Map<回填列索引,回填批次ID>
            Map<String, Long> billentryMatchMap = billMatchMap.get(billentrykey);
            for (Map.Entry<String, Long> billentryMatchEntry : billentryMatchMap.entrySet()) {
                String lotidcol = billentryMatchEntry.getKey();
                Long lotid = billentryMatchEntry.getValue();
                // A positive ID is written as the cached lot object if one was loaded, otherwise
                // as the raw ID. Zero leaves the column untouched and a negative value marks it as
                // an error. For example, {colA: 1001, colB: -1} sets colA and returns {colB}.
                if (lotid > 0) {
                    // The lookup uses the Long lot ID as the key of the cached map.
                    DynamicObject lotDynamicObject = objectMap.get(lotid);
                    if (lotDynamicObject != null) {
                        billentry.set(lotidcol, lotDynamicObject);
                    } else {
                        billentry.set(lotidcol, lotid);
                    }
                } else if (lotid < 0) {
                    errCols.add(lotidcol);
                }
            }
            return errCols;
        }
        return Collections.emptySet();
    }


    /**
     * 判断单据各字段是否为修改后的数据
     *
     * @param bill          需判断的单据
     * @param isHasSubEntry 是否有子单据
     * @param entityName    分录标识
     * @return 脏字段标记
     */
    private static boolean checkDirtyFlag(DynamicObject bill, boolean isHasSubEntry, String entityName) {

        // Each reference field is also checked under its "_id" variant name.
        String id_suf = "_id";
        // Header fields whose business change makes the bill count as dirty.
        Set<String> headColumns = Sets.newHashSet("org", "transactiontype", "transactiontypeid",
                "org" + id_suf, "transactiontype" + id_suf, "transactiontypeid" + id_suf);

        // Entry fields whose business change makes a row count as dirty.
        Set<String> entryColumns = Sets.newHashSet("material", "batchno", "lot", "supplyorgid", "inwardept",
                "materialid", "material" + id_suf, "lot_id", "supplyorgid" + id_suf, "inwardept" + id_suf, "materialid" + id_suf);

        DataEntityState state = bill.getDataEntityState();
        // Counts the header's business-changed properties that appear in headColumns.
        long dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
                .filter(dirtyProp -> {
                    if (headColumns.contains(dirtyProp.getName())) {
                        return true;
                    } else {
                        return false;
                    }
                }).count();

        // Any relevant header change or removed entry row returns true before the rows are
        // scanned.
        if (dirtySize > 0 || state.getRemovedItems()) {
            return true;
        }
        DynamicObjectCollection billentries = bill.getDynamicObjectCollection(entityName);
        // Each row is checked against entryColumns, and the first dirty row returns true.
        for (DynamicObject billentry : billentries) {
            state = billentry.getDataEntityState();
            dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
                    .filter(dirtyProp -> {
                        if (entryColumns.contains(dirtyProp.getName())) {
                            return true;
                        } else {
                            return false;
                        }
                    }).count();
            if (dirtySize > 0 || state.getRemovedItems()) {
                return true;
            }
        }

        return false;

    }


    /**
     * 根据匹配进来的map，获得批号字段的匹配值，仅单张单据时从缓存加载对应的批次对象
     *
     * @param billsize       单据条数
     * @param allLotMatchMap 返回分录有需要回填的批次ID集合
     * @return 批次ID与批次对象的映射
     */
    private static Map<Object, DynamicObject> getLotDynamicObjects(final int billsize,
                                                                   final Map<String, Map<String, Map<String, Long>>> allLotMatchMap) {
        // Only for a single bill are the lot objects loaded, from every positive ID in the match
        // results; duplicate IDs collapse in the set.
        if (billsize == 1) {
            Set<Long> lotids = new HashSet<>();
            for (Map<String, Map<String, Long>> billMatchMap : allLotMatchMap.values()) {
                for (Map<String, Long> billentryMatchMap : billMatchMap.values()) {
                    for (Long lotid : billentryMatchMap.values()) {
                        if (lotid > 0) {
                            lotids.add(lotid);
                        }
                    }
                }
            }
            if (!lotids.isEmpty()) {
                // The bd_lot records are loaded from cache with only the id field, filtered by the
                // collected IDs.
                return BusinessDataServiceHelper.loadFromCache("bd_lot", "id", new QFilter[]{new QFilter("id", "in", lotids)});
            }
            // With no positive IDs a mutable empty map is returned, so callers write raw IDs.
            return Maps.newHashMap();
        } else {
            return Maps.newHashMap();
        }
    }
}
