/*
 * Prepares and checks imported production or outsourced work-order data, where each bill is a map
 * whose tree entry value is a JSON array of rows. initImportDataMethod fills the rows in place. It
 * reserves primary keys, links each non-main row to the main-product row above it, and resets
 * statuses. It then fills production version, BOM, route, units, quantities, organizations and a
 * default bill type. validateBeforeImport first stores the bill kind, current organization and
 * transaction type in static fields, then runs header and per-row checks, each appending localized
 * messages to one returned string.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Every member is static, so the four non-final static fields below are shared by all callers.
 * They are written only inside the synchronized validateBeforeImport.
 */
public class OrderImportService {

	private static Log logger = LogFactory.getLog(OrderImportService.class);

	private final static String KEY_ID = "id";
	private final static String KEY_NUMBER = "number";
	private final static String KEY_TREEENTRYENTITY = "treeentryentity";
	private final static String SUSPEND = "suspend";

	/**
	 * Bill entity key used by the bill type, transaction type and entry checks;
	 * validateBeforeImport sets it to "om_mftorder" for that key and to "pom_mftorder" for any
	 * other key.
	 */
	private static String entityId = "pom_mftorder";// 生产订单单据标识pom_mftorder;om_mftorder為委外訂單標識
	/**
	 * Localized bill name inserted into the bill type error message; it is set together with
	 * entityId.
	 */
	private static String billName = "";

	/**
	 * Transaction type record matched by validateTransactiontype and reset to null at the start of
	 * each validation; checkMaterial reads its shutdowncontrol and checkBomByMaterial reads its
	 * bomtypes.
	 */
	private static DynamicObject transactiontype = null;
	/**
	 * Header organization loaded by number with only its id selected, or null when the header has
	 * no org; the entry checks use it to scope base-data filters.
	 */
	private static DynamicObject currentOrg = null;

	/**
	 *
	 * 业务处理入口
	 *
	 * @param sourceDataList
	 *            来自前端的导入数据 (含分录行)
	 * @param billModel
	 *            单据模型
	 * @param option
	 *            传入的参数
	 */
	public static void initImportDataMethod(List<Map<String, Object>> sourceDataList, BillModel billModel,
			Map<String, Object> option) {

		// Leaves the data untouched when isfromapi holds, that is when the option map is empty or
		// the request client is "api".
		if (isfromapi(option)) {
			return;
		}

		// Number of rows that still need a key; getLongValue gives 0 both for a missing id and for
		// an explicit 0, so both kinds are counted.
		int paValueIDsNum = 0;
		// 获取要生成分录ID的数量
		if (null != sourceDataList && sourceDataList.size() > 0) {
			for (Map<String, Object> sourceData : sourceDataList) {

				Object objEntry = sourceData.get(KEY_TREEENTRYENTITY);

				JSONArray arrEntrys = new JSONArray();

				logger.info("OrderImportService->initImportDataMethod->01: objEntry = " + objEntry.toString());

				if (isfromapi(option)) {

					arrEntrys = (JSONArray) JSONObject.toJSON(objEntry);
					sourceData.put(KEY_TREEENTRYENTITY, JSONObject.toJSON(objEntry));

					Object org = sourceData.get("org");
					sourceData.put("org", JSONObject.toJSON(org));

					Object transactiontype = sourceData.get("transactiontype");
					sourceData.put("transactiontype", JSONObject.toJSON(transactiontype));

				}

				// Rows are read only when option holds "importtype"; otherwise arrEntrys stays the
				// fresh empty array and that bill adds nothing to the count.
				if (option.containsKey("importtype")) {
					arrEntrys = (JSONArray) objEntry;

				}

				if (arrEntrys == null) {
					continue;
				}

				for (int i = 0; i < arrEntrys.size(); i++) {

					JSONObject entryObj = arrEntrys.getJSONObject(i);

					if (null != entryObj) {

						// A row whose id is already nonzero keeps it, so it needs no generated
						// key.
						long id = entryObj.getLongValue(KEY_ID);
						if (0L == id) {
							paValueIDsNum++;
						}
					}

				}
			}
		}

		// Keys are generated for the tree entry of the bill's own main entity, so the same routine
		// serves both bill kinds.
		MainEntityType mainEntityType = billModel.getMainEntityType();
		String entityName = mainEntityType.getName();

		// 预先生成主键pids
		List<Long> pkValues = genPkValues(paValueIDsNum, entityName);
		// Index of the next unused key; each setRelatedProductsPid call returns the advanced
		// index, so two rows never receive the same key.
		int pkValueConner = 0;// id计数器

		// 获取默认单据类型
		JSONObject billTypeJson = null;
		// Picks the first bill type with isdefault true and a non-blank number, kept as an import
		// reference by number and name; if none qualifies billTypeJson stays null and setBillType
		// writes that null.
		List<DynamicObject> billTypes = OrderCommonService.queryBillType(entityName);
		for (DynamicObject billType : billTypes) {
			if (null == billType) {
				continue;
			}

			boolean isdefault = billType.getBoolean("isdefault");
			String number = billType.getString("number");
			String name = billType.getString("name");

			if (!isdefault || !StringUtils.isNotBlank(number)) {
				continue;
			}

			Map<String, Object> mapObj = new HashMap<String, Object>();
			mapObj.put("importprop", "number");
			mapObj.put("number", number);
			mapObj.put("name", name);

			billTypeJson = new JSONObject(mapObj);
			break;
		}

		if (null != sourceDataList && sourceDataList.size() > 0) {

			for (Map<String, Object> sourceData : sourceDataList) {

				Object objEntry = sourceData.get(KEY_TREEENTRYENTITY);

				JSONArray arrEntrys = new JSONArray();
				if (isfromapi(option)) {
					arrEntrys = (JSONArray) JSONObject.toJSON(objEntry);

					sourceData.put(KEY_TREEENTRYENTITY, JSONObject.toJSON(objEntry));

					Object org = sourceData.get("org");
					sourceData.put("org", JSONObject.toJSON(org));

					Object transactiontype = sourceData.get("transactiontype");
					sourceData.put("transactiontype", JSONObject.toJSON(transactiontype));

				}

				// As in the counting pass, the rows are taken from the map only when option holds
				// "importtype".
				if (option.containsKey("importtype")) {
					arrEntrys = (JSONArray) objEntry;
				}

				// Casting a missing tree entry value gives null, so such bills are skipped. Order
				// matters for the rest: ids and parent ids come first, then fixed statuses, then
				// per-row version and quantities, then organizations, bill type and material
				// master. recalEntryQtys later overwrites the planqty that setEntryStatus copied.
				if (arrEntrys == null) {
					continue;
				}

				// 处理两个分录行的父子关联关系, 指定id值
				pkValueConner = setRelatedProductsPid(sourceData, pkValues, pkValueConner);

				// 设置分录行的状态
				setEntryStatus(sourceData);

				for (int i = 0; i < arrEntrys.size(); i++) {

					JSONObject entryObj = arrEntrys.getJSONObject(i);

					if (null != entryObj) {

						// Runs before the quantity step for each row; the two steps read different
						// fields, so their order does not change either result.
						setManulVersion(entryObj, sourceData);

						// 处理明细计量单位
						// 数量联动更新
						recalEntryQtys(entryObj);

					}

				}

				// 给明细行指定质检组织、采购组织及是否检验
				assignEntryOrgs(sourceData, entityName);

				// 若抬头缺少单据类型信息,则默认指定
				setBillType(sourceData, billTypeJson);

				// 缺少物料 ID
				setMaterielMasterid(sourceData);
			}
		}

	}

	/**
	 * Asks the ORM for size new long keys of the tree entry entity. Longs.asList returns a
	 * fixed-size list backed by the generated array, so callers can read and set entries but
	 * cannot add or remove them.
	 */
	public static List<Long> genPkValues(int size, String entityName) {

		ORM orm = ORM.create();

		long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", size);
		List<Long> pids = Longs.asList(genLongIds);

		return pids;
	}

	/**
	 * Walks the rows in order. A main-product row ("C") becomes the current parent, and each
	 * following row gets that parent's id as pid. Rows with id 0 take the next key from pkValues.
	 * Example: rows [C id 0, A id 0, B id 55] with keys [101, 102] and counter 0 give C id 101, A
	 * id 102 and pid 101, and B keeps 55 with pid 101; the method returns 2.
	 */
	private static int setRelatedProductsPid(Map<String, Object> sourceData, List<Long> pkValues, int pkValusCon) {

		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		// Stays 0 until the first main row, so rows placed before any main row get pid 0.
		long pid = 0;

		for (int i = 0; i < arrEntrys.size(); i++) {

			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null == entryObj) {
				continue;
			}

			String productType = entryObj.getString("producttype");

			if (StringUtils.equals("C", productType)) {

				// 设置 id 值
				long pidInEntry = entryObj.getLongValue("id");
				// A main row with its own id keeps it and uses no key, and that id becomes the pid
				// of the rows after it.
				if (0L == pidInEntry) {
					pid = pkValues.get(pkValusCon);
					pkValusCon++;
					entryObj.put("id", pid);
				} else {
					pid = pidInEntry;
				}

			} else {

				// 设置 id 值
				long idInEntry = entryObj.getLongValue("id");
				// Non-main rows also keep a nonzero id, and their pid is written whether or not a
				// key was used.
				if (0L == idInEntry) {
					long id = pkValues.get(pkValusCon);
					pkValusCon++;
					entryObj.put("id", id);
				}

				// 设置父行 id 值
				entryObj.put("pid", pid);

			}

		}

		// The caller passes this index into the next bill, so keys keep advancing across bills.
		return pkValusCon;
	}

	/**
	 * Stamps the same initial plan, task, business and push statuses ("A") and the production
	 * preparation status ("F") on every non-null row, overwriting any imported values.
	 */
	private static void setEntryStatus(Map<String, Object> sourceData) {

		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		for (int i = 0; i < arrEntrys.size(); i++) {
			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null == entryObj) {
				continue;
			}

			// 计划状态
			entryObj.put("planstatus", "A");
			// 任务状态
			entryObj.put("taskstatus", "A");
			// 业务状态
			entryObj.put("bizstatus", "A");
			// 下推状态
			entryObj.put("pickstatus", "A");
			// 生产准备状态
			entryObj.put("manftechstatus", "F");

			// 计划数量
			BigDecimal qty = entryObj.getBigDecimal("qty");
			// planqty is copied only when qty is present; recalEntryQtys writes it again when the
			// row's unit and material resolve.
			if (null != qty) {
				entryObj.put("planqty", qty);
			}

		}
	}

	/**
	 * For each row with a material object, looks the material up by number and, on a hit, writes
	 * materielmasterid as a reference by number and name. Rows with no material or an unknown
	 * number are left unchanged.
	 */
	private static void setMaterielMasterid(Map<String, Object> sourceData) {

		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		for (int i = 0; i < arrEntrys.size(); i++) {

			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null == entryObj) {
				continue;
			}

			JSONObject materialObj = (JSONObject) entryObj.get("material");
			if (null != materialObj) {

				String materialNumber = materialObj.getString(KEY_NUMBER);

				QFilter materialFilter = new QFilter(KEY_NUMBER, "=", materialNumber);

				DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
						"id,number,name", new QFilter[] { materialFilter });
				if (null != material) {

					Map<String, Object> materialDO = new HashMap<>();
					materialDO.put("importprop", KEY_NUMBER);
					materialDO.put(KEY_NUMBER, material.getString(KEY_NUMBER));
					materialDO.put("name", material.getString("name"));

					JSONObject materialJson = new JSONObject(materialDO);

					entryObj.put("materielmasterid", materialJson);

				}

			}

		}

	}

	/**
	 * Fills the header bill type only when it is absent; any imported value, even an invalid one,
	 * is kept so that validateBillType can judge it.
	 */
	private static void setBillType(Map<String, Object> sourceData, JSONObject billTypeJson) {

		Object billtype = sourceData.get("billtype");

		if (null == billtype) {
			sourceData.put("billtype", billTypeJson);
		}

	}

	/**
	 * Needs header org, row material and row manuversion objects, and returns silently if any is
	 * missing. With an id, the version is loaded by that id. With only a number, it is searched by
	 * number, creating org number and material master number. A hit writes its id back into
	 * manuversionObj, and both paths then fill BOM and route.
	 */
	private static void setManulVersion(JSONObject entryObj, Map<String, Object> sourceData) {
		JSONObject orgObj = (JSONObject) sourceData.get("org");
		JSONObject materialObj = (JSONObject) entryObj.get("material");
		JSONObject manuversionObj = (JSONObject) entryObj.get("manuversion");

		if (orgObj == null || materialObj == null || manuversionObj == null) {// 缺少组织 物料和生產版本信息
			return;
		}
		DynamicObject verionDyncObj = null;
		String id = manuversionObj.getString(KEY_ID);
		String number = manuversionObj.getString(KEY_NUMBER);
		String orgNumber = orgObj.getString(KEY_NUMBER);
		String materialNumber = materialObj.getString(KEY_NUMBER);

		// The id string must parse as a long; a version loaded by id is passed on without a null
		// check.
		if (id != null) {
			verionDyncObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "pdm_manuversion",
					"id,bom,processroute");
			setBOMByManulVersion(entryObj, verionDyncObj);
		}
		// 生產版本不為空且 生產版本id 為空
		if (!StringUtils.isBlank(number) && id == null && !StringUtils.isBlank(orgNumber)
				&& !StringUtils.isBlank(materialNumber)) {
			QFilter qfilter = new QFilter(KEY_NUMBER, "=", number);
			qfilter.and("createorg.number", "=", orgNumber);
			qfilter.and("material.masterid.number", "=", materialNumber);

			verionDyncObj = BusinessDataServiceHelper.loadSingleFromCache("pdm_manuversion",
					"id,bom,processroute", qfilter.toArray());
			if (verionDyncObj != null) {
				// Writing the found id back matters because validManulVersion treats a non-blank
				// number with a blank id as an unresolved version.
				manuversionObj.put(KEY_ID, verionDyncObj.getLong(KEY_ID));
				setBOMByManulVersion(entryObj, verionDyncObj);
			}

		}

	}

	/**
	 * Fills only fields the row lacks, so imported bomid and processroute values win over the
	 * version's. A version without a route yields a route reference with an empty number.
	 */
	private static void setBOMByManulVersion(JSONObject entryObj, DynamicObject manulversion) {

		JSONObject bom = (JSONObject) entryObj.get("bomid");
		JSONObject processroute = (JSONObject) entryObj.get("processroute");
		// The BOM reference is built from the version's bom with no null check, so this path
		// expects every loaded version to carry a BOM.
		if (bom == null) {// BOM 信息

			DynamicObject dyBOM = manulversion.getDynamicObject("bom");// 获取BOM
			Map<String, Object> mapbom = new HashMap<String, Object>();
			mapbom.put("importprop", KEY_NUMBER);
			mapbom.put(KEY_NUMBER, dyBOM.getString(KEY_NUMBER));
			bom = new JSONObject(mapbom);
			entryObj.put("bomid", bom);
		}
		if (processroute == null) {// 工艺路线

			DynamicObject dyprocessroute = manulversion.getDynamicObject("processroute");
			Map<String, Object> mapprocessroute = new HashMap<String, Object>();
			mapprocessroute.put("importprop", KEY_NUMBER);
			String routeNumber = dyprocessroute == null ? "" : dyprocessroute.getString(KEY_NUMBER);
			mapprocessroute.put(KEY_NUMBER, routeNumber);
			processroute = new JSONObject(mapprocessroute);
			entryObj.put("processroute", processroute);
		}

	}

	/**
	 * Recomputes quantities from the row's unit, material and qty. It returns without changes when
	 * the unit object is missing, the unit number matches no measure unit, the row has no
	 * material, or the material number matches nothing.
	 */
	private static void recalEntryQtys(JSONObject entryObj) {

		Object unitObj = entryObj.get("unit");
		DynamicObject unitDo = null;

		if (null == unitObj) {
			return;
		}

		JSONObject unit = (JSONObject) unitObj;

		// 取计量单位
		QFilter filter = new QFilter(KEY_NUMBER, "=", unit.getString(KEY_NUMBER));
		// The unit is matched on number alone and loaded with its default fields, since it is only
		// passed on to the conversion helper.
		unitDo = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", new QFilter[] { filter });

		Object materialObj = entryObj.get("material");

		if (null == unitDo || null == materialObj) {
			return;
		}

		JSONObject materialNumber = (JSONObject) materialObj;

		// 物料
		QFilter filter1 = new QFilter(KEY_NUMBER, "=", materialNumber.getString(KEY_NUMBER));
		// Only the unit-related material fields are loaded; they are all the conversion and
		// direction checks below need.
		String selectProperties = "auxptyunit,unitconvertdir,baseunit,auxptyunit";
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", selectProperties,
				new QFilter[] { filter1 });
		if (null == material) {
			return;
		}

		// 基本单位
		DynamicObject baseunitDO = material.getDynamicObject("baseunit");
		// 辅助单位
		DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
		// 数量
		BigDecimal qty = entryObj.getBigDecimal("qty");

		// Both quantities stay null unless the material has that unit. The six fields written at
		// the end are set either way: a material without an auxiliary unit clears any imported
		// auxptyunit and auxptyqty, and planqty becomes qty even when qty is null.
		BigDecimal baseQty = null;
		BigDecimal auxQty = null;

		JSONObject baseQtyJson = null;
		JSONObject auxQtyJson = null;

		// The base quantity is the entered qty converted from the entered unit into the material's
		// base unit by the helper.
		if (baseunitDO != null) {
			Map<String, Object> mapBaseunitDO = new HashMap<String, Object>();
			mapBaseunitDO.put("importprop", KEY_NUMBER);
			mapBaseunitDO.put(KEY_NUMBER, baseunitDO.getString(KEY_NUMBER));
			mapBaseunitDO.put("name", baseunitDO.getString("name"));
			baseQtyJson = new JSONObject(mapBaseunitDO);

			// 转换得出基本数量
			baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unitDo, qty, baseunitDO);
		}
		if (auxunitDO != null) {
			Map<String, Object> mapAuxunitDO = new HashMap<String, Object>();
			mapAuxunitDO.put("importprop", KEY_NUMBER);
			mapAuxunitDO.put(KEY_NUMBER, auxunitDO.getString(KEY_NUMBER));
			mapAuxunitDO.put("name", auxunitDO.getString("name"));
			auxQtyJson = new JSONObject(mapAuxunitDO);

			String unitConvertDir = material.getString("unitconvertdir");

			// 基本单位转辅助单位
			boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
					|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

			// The auxiliary quantity is derived from the base quantity only when the material's
			// conversion direction is one of the two base-to-auxiliary values and baseQty is above
			// zero. Otherwise the imported auxptyqty is kept; for example, a baseQty of 0 or null
			// leaves it as imported.
			if (isConvert && null != baseQty && baseQty.compareTo(BigDecimal.ZERO) > 0) {
				// 基本数量转为辅助数量
				auxQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, auxunitDO);
			} else {
				auxQty = entryObj.getBigDecimal("auxptyqty");
			}

		}

		// 基本计量单位
		entryObj.put("baseunit", baseQtyJson);
		// 基本执行数量
		entryObj.put("baseqty", baseQty);

		// 辅助计量单位
		entryObj.put("auxptyunit", auxQtyJson);
		// 辅助执行数量
		entryObj.put("auxptyqty", auxQty);

		// 计划数量
		entryObj.put("planqty", qty);
		// 基本单位计划数量
		entryObj.put("planbaseqty", baseQty);

	}

	/**
	 * Resolves the header production org and derives from it a quality-inspection org and, for
	 * outsourced bills, a purchase org. It then writes qualityorg and isinspection on every row
	 * and a default purorg on outsourced rows that lack one.
	 */
	private static void assignEntryOrgs(Map<String, Object> sourceData, String billEntityId) {
		// 生产组织
		JSONObject orgObj = (JSONObject) sourceData.get("org");

		// 质检组织
		JSONObject qualityOrgJson = null;
		// 采购组织
		JSONObject purOrgJson = null;

		// Stays 0 when the header org is missing or unknown, and the inspection query below still
		// receives it.
		long initOrgId = 0L;

		if (orgObj != null) {

			QFilter filter = new QFilter(KEY_NUMBER, "=", orgObj.getString(KEY_NUMBER));
			DynamicObject orgDo = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "masterid,id",
					new QFilter[] { filter });

			if (null != orgDo) {

				// 生产组织
				long mftOrgId = orgDo.getLong(KEY_ID);

				// 查询质检初始化组织 标识fisqc
				initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fisqc", "06");

				// The quality org is loaded by the id that OrderQualityOrgService returned; if
				// nothing is found qualityOrgJson stays null and every row's qualityorg is set to
				// null.
				DynamicObject qualityOrgDo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(initOrgId),
						"bos_org", "number,name");

				if (null != qualityOrgDo) {
					Map<String, Object> mapObj = new HashMap<String, Object>();
					mapObj.put("importprop", KEY_NUMBER);
					mapObj.put(KEY_NUMBER, qualityOrgDo.getString(KEY_NUMBER));
					mapObj.put("name", qualityOrgDo.getString("name"));

					qualityOrgJson = new JSONObject(mapObj);
				}

				// 委外工单：取生产组织对应的委外采购组织
				if (("om_mftorder").equals(billEntityId)) {

					// 标识fispurchase
					long purInitOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fispurchase", "02");

					// Only for "om_mftorder": the purchase org comes from the same service with
					// the purchase flag, and a miss leaves purOrgJson null.
					DynamicObject purOrgDo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(purInitOrgId),
							"bos_org", "number,name");
					if (null != purOrgDo) {
						Map<String, Object> mapObj = new HashMap<String, Object>();
						mapObj.put("importprop", KEY_NUMBER);
						mapObj.put(KEY_NUMBER, purOrgDo.getString(KEY_NUMBER));
						mapObj.put("name", purOrgDo.getString("name"));
						purOrgJson = new JSONObject(mapObj);
					}

				}

			}
		}

		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		// qualityorg and isinspection are overwritten on every row, so imported values for them do
		// not survive this step.
		for (int i = 0; i < arrEntrys.size(); i++) {
			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null != entryObj) {
				// 质检组织
				entryObj.put("qualityorg", qualityOrgJson);

				// 是否需要检验
				JSONObject materialObj = (JSONObject) entryObj.get("material");
				Boolean isinspection = null;// 是否检验，按物料质检信息查询

				// The row's material object is read without a null check, and the material is
				// matched by number alone.
				QFilter filter = new QFilter(KEY_NUMBER, "=", materialObj.getString(KEY_NUMBER));
				DynamicObject materialDo = BusinessDataServiceHelper.loadSingleFromCache("bd_material", KEY_ID,
						new QFilter[] { filter });

				if (null != materialDo) {
					Object pkValue = materialDo.getPkValue();

					// isinspection stays null when the material number matches nothing; otherwise
					// the service answers for this material and the inspection org id.
					isinspection = OrderQualityOrgService.queryMaterialQCIsInspectionInfo(pkValue, initOrgId);
				}

				entryObj.put("isinspection", isinspection);

				// 采购组织--委外工单且分录未填写采购组织时，取默认的委外采购组织
				Object purorgObj = entryObj.get("purorg");
				// Only outsourced rows with no purorg take the default, and a null default still
				// writes null.
				if (("om_mftorder").equals(billEntityId) && null == purorgObj) {
					entryObj.put("purorg", purOrgJson);
				}

			}
		}

	}

	/**
	 *
	 * 生成前进行参数校验
	 *
	 * @param sourceData 原始数据对象(包括原始的分录数据)
	 * @param billEntityId 单据标识
	 * @return 错误描述
	 */
	public static synchronized String validateBeforeImport(Map<String, Object> sourceData, String billEntityId) {
		// isfromapi gets a null option, so only the client test counts; requests from the "api"
		// client return "", which callers read as no errors.
		if (isfromapi(null)) {
			return "";
		}

		// entityId and billName are stored before any check runs, because the bill type,
		// transaction type and entry checks read them rather than the parameter.
		if (("om_mftorder").equals(billEntityId)) {
			entityId = "om_mftorder";
			billName = ResManager.loadKDString("委外工单", "OrderImportService_0", "bd-mpdm-business");
		} else {
			entityId = "pom_mftorder";
			billName = ResManager.loadKDString("生产工单", "OrderImportService_1", "bd-mpdm-business");
		}
		// Reset so that a transaction type matched by an earlier call cannot reach this bill's
		// material and BOM checks.
		transactiontype = null;

		logger.info("OrderImportService->validateBeforeImport->01: begin.... ");

		// 组织
		Object orgClassObj = sourceData.get("org");
		// An org value that is present but not a JSONObject ends validation at once with "",
		// skipping every check.
		if (orgClassObj != null && !(orgClassObj instanceof JSONObject)) {
			logger.info("OrderImportService->validateBeforeImport->02: orgClassObj not equal jsonObject ");
			return "";
		}

		// 组织
		JSONObject orgObj = (JSONObject) sourceData.get("org");
		if (null != orgObj) {
			String orgNumber = orgObj.getString(KEY_NUMBER);
			QFilter orgFilter = new QFilter(KEY_NUMBER, "=", orgNumber);
			// Only the id is selected; later checks use the record only through getPkValue and
			// getLong("id").
			currentOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", KEY_ID,
					new QFilter[] { orgFilter });
		} else {
			currentOrg = null;
		}
		// The checks run in a fixed order and each returns the incoming text plus its own
		// messages, with no separator. validateTransactiontype has to come before
		// validateEntryInfo, because checkMaterial and checkBomByMaterial read the static
		// transaction type it sets. An empty result means the bill passed.
		logger.info("OrderImportService->validateBeforeImport->03: validedata begin ");

		// 校验生产版本
		String errMessage = validManulVersion(sourceData);

		// 校验bom和工艺路线是否禁用
		errMessage = validateBanedBomAndProcessroute(sourceData, errMessage);

		// “单据状态”
		errMessage = validateBillStatus(sourceData, errMessage);

		// “抬头：单据类型”
		errMessage = validateBillType(sourceData, errMessage);

		// "生产事务类型"
		errMessage = validateTransactiontype(sourceData, errMessage);

		// "校验明细行信息"
		errMessage = validateEntryInfo(sourceData, errMessage);

		return errMessage;
	}

	/**
	 * Reports only the first row whose manuversion has a non-blank number but a blank id, then
	 * stops scanning. The message carries that row's importprop value.
	 */
	private static String validManulVersion(Map<String, Object> sourceData) {
		StringBuilder sbMessage = new StringBuilder();
		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		for (int i = 0; i < arrEntrys.size(); i++) {

			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null == entryObj) {
				continue;
			}

			Object mversionObj = entryObj.get("manuversion");
			if (mversionObj != null) {
				JSONObject manuversionObj = (JSONObject) mversionObj;
				String id = manuversionObj.getString(KEY_ID);
				String number = manuversionObj.getString(KEY_NUMBER);
				String importprop = manuversionObj.getString("importprop");
				if (StringUtils.isNotBlank(number) && StringUtils.isBlank(id)) {
					sbMessage.append(String.format(ResManager.loadKDString(
							"生产版本（%1$s）不存在，请检查对应的“生产组织”、“物料编码”、“生产版本”是否有对应的生产版本信息。",
							"OrderImportService_25", "bd-mpdm-business"), importprop));
					break;
				}
			}

		}
		return sbMessage.toString();
	}

	/**
	 * Checks four rules per row: a main product must not have an output operation, the product
	 * type must be "A", "B" or "C", and the given BOM and route must not be disabled. It also
	 * requires at least one main row per bill.
	 */
	private static String validateBanedBomAndProcessroute(Map<String, Object> sourceData, String sbMessage) {

		StringBuilder errorMsg = new StringBuilder();
		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);
		int entryMainProNum = 0;

		for (int i = 0; i < arrEntrys.size(); i++) {
			JSONObject entryObj = arrEntrys.getJSONObject(i);
			if (null == entryObj) {
				continue;
			}

			// 获取产品类型
			String productType = entryObj.getString("producttype");
			// 获取产出工序
			Object outputoperation = entryObj.get("outputoperation");

			// 校验产品类型为主产品时，不能填写产出工序
			if (StringUtils.equals("C", productType)) {
				// Each main row is counted, and the rule at the end reports a bill with none.
				entryMainProNum++;

				if (null != outputoperation) {
					errorMsg.append(ResManager.loadKDString("当产品类型为主产品时，不允许录入产出工序。",
							"OrderImportService_3", "bd-mpdm-business"));
				}
			}

			// 产品类型判断
			if (!"A".equals(productType)
					&& !"B".equals(productType)
					&& !"C".equals(productType)) {
				errorMsg.append(ResManager.loadKDString("产品类型仅支持“主产品”、“联产品”、“副产品”。",
						"OrderImportService_4", "bd-mpdm-business"));
			}

			// 判断BOM是否禁用
			Object bomObj = entryObj.get("bomid");
			if (null != bomObj) {

				JSONObject bomJObj = (JSONObject) bomObj;

				String bomNumber = bomJObj.getString(KEY_NUMBER);

				QFilter bomQFilter = new QFilter(KEY_NUMBER, "=", bomNumber);
				// Only an enable value of "0" counts as disabled; a BOM number that matches
				// nothing adds no message here.
				DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache("pdm_mftbom", "enable",
						new QFilter[] { bomQFilter });

				if (null != bom) {

					String bomEnable = bom.getString("enable");
					if (StringUtils.equals("0", bomEnable)) {
						errorMsg.append(String.format(
								ResManager.loadKDString("BOM“%1$s”为禁用状态。", "OrderImportService_26",
										"bd-mpdm-business"),
								bomNumber));
					}
				}
			}

			// 判断工艺路线是否禁用
			Object processrouteObj = entryObj.get("processroute");
			if (null != processrouteObj) {

				JSONObject processrouteJObj = (JSONObject) processrouteObj;

				String processrouteNumber = processrouteJObj.getString(KEY_NUMBER);

				QFilter processrouteQFilter = new QFilter(KEY_NUMBER, "=", processrouteNumber);
				// Routes follow the same rule as BOMs: only "0" is disabled, and an unknown number
				// is not reported here.
				DynamicObject processroute = BusinessDataServiceHelper.loadSingleFromCache("pdm_route",
						"enable", new QFilter[] { processrouteQFilter });

				if (null != processroute) {

					String processrouteEnable = processroute.getString("enable");
					if (StringUtils.equals("0", processrouteEnable)) {
						errorMsg.append(String.format(
								ResManager.loadKDString("工艺路线“%1$s”已禁用。", "OrderImportService_27",
										"bd-mpdm-business"),
								processrouteNumber));
					}
				}
			}
		}

		// A bill whose rows hold no "C" row, including one with no non-null rows at all, gets this
		// message once.
		if (entryMainProNum == 0) {
			errorMsg.append(ResManager.loadKDString("一张单据分录至少需要导入一个主产品。",
					"OrderImportService_7", "bd-mpdm-business"));
		}

		// The incoming text is extended only when this check found something.
		if (StringUtils.isNotBlank(errorMsg)) {
			sbMessage = sbMessage + errorMsg;
		}

		return sbMessage;

	}

	/**
	 * A missing billstatus passes, and any value other than "A" gets the message.
	 */
	private static String validateBillStatus(Map<String, Object> sourceData, String sbMessage) {

		String errorInfo = ResManager.loadKDString("只允许导入暂存状态的单据。", "OrderImportService_8",
				"bd-mpdm-business");

		String billStatus = (String) sourceData.get("billstatus");

		if (null != billStatus && !StringUtils.equals("A", billStatus)) {
			sbMessage = sbMessage + errorInfo;
		}

		return sbMessage;

	}

	/**
	 * A missing bill type fails. A present one must have a number equal to one of the bill types
	 * returned for the stored entityId.
	 */
	private static String validateBillType(Map<String, Object> sourceData, String sbMessage) {

		String errorInfo = String.format(ResManager.loadKDString("只允许导入单据类型为“%1$s”的单据。",
				"OrderImportService_28", "bd-mpdm-business"), billName);
		boolean flag = false;
		Object billtype = sourceData.get("billtype");
		if (billtype != null) {
			// JSON.toJSON turns a plain map or bean into a JSONObject as well, so both header
			// shapes can be read.
			JSONObject billtypeObj = (JSONObject) JSON.toJSON(billtype);
			List<DynamicObject> billTypeLists = OrderCommonService.queryBillType(entityId);
			String billTypeNumber = billtypeObj.getString("number");
			for (DynamicObject dynamicObject : billTypeLists) {
				if (null != dynamicObject) {
					String numberTemp = dynamicObject.getString("number");
					if (numberTemp.equals(billTypeNumber)) {
						flag = true;
						break;
					}
				}
			}
		}

		if (!flag) {
			sbMessage = sbMessage + errorInfo;
		}
		return sbMessage;
	}

	/**
	 * Finds the transaction type by number, with extra filters depending on the bill kind and the
	 * current org. A hit stores the record in the static field and passes; a missing value or no
	 * match adds the message.
	 */
	private static String validateTransactiontype(Map<String, Object> sourceData, String sbMessage) {

		String errorInfo = ResManager.loadKDString("生产事务类型不在可选范围内。", "OrderImportService_10",
				"bd-mpdm-business");
		boolean flag = false;

		Object transactiontype = sourceData.get("transactiontype");
		if (null != transactiontype) {
			JSONObject transactiontypeObj = (JSONObject) JSON.toJSON(transactiontype);
			String transactiontypeNumber = transactiontypeObj.getString(KEY_NUMBER);
			String selectPro = "number,name,bomtypes,shutdowncontrol";
			QFilter qf = new QFilter(KEY_NUMBER, "=", transactiontypeNumber);
			// Production bills also need domain "3" and a type that is not an inner process.
			// Outsourced bills add no filter in the empty branch below.
			if (("pom_mftorder").equals(entityId)) {

				qf.and(new QFilter("transactiontype.domain", "=", "3"));
				qf.and(new QFilter("isinnerprocess", "=", false));

			} else if (("om_mftorder").equals(entityId)) {
			}

			QFilter transactiontypeFilter = null;
			// With a current org the search is limited to transaction types that org may use;
			// without one any org's types can match.
			if (null != currentOrg) {
				transactiontypeFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct",
						Long.parseLong(currentOrg.getPkValue().toString()));
			}
			if (null != transactiontypeFilter) {
				qf.and(transactiontypeFilter);
			}

			Map<Object, DynamicObject> transactiontypes = BusinessDataServiceHelper
					.loadFromCache("mpdm_transactproduct", selectPro, qf.toArray());

			if (null != transactiontypes && transactiontypes.size() > 0) {

				// The first non-null value wins, so when several records share the number, the
				// map's iteration order decides which one is stored.
				for (Iterator iterator = transactiontypes.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Object, DynamicObject> item = (Map.Entry) iterator.next();
					if (null != item && null != item.getValue()) {
						OrderImportService.transactiontype = item.getValue();
						flag = true;
						break;
					}

				}

			} else {
				// An empty result clears the static field, so the entry checks then run without a
				// transaction type.
				OrderImportService.transactiontype = null;
			}

		}

		if (!flag) {
			sbMessage = sbMessage + errorInfo;
		}
		return sbMessage;
	}

	/**
	 * Runs each row through the entry checks in a fixed order, threading one message string
	 * through them. It appends to the header messages only when the row checks found something.
	 */
	private static String validateEntryInfo(Map<String, Object> sourceData, String sbMessage) {

		String errorMsg = "";

		JSONArray arrEntrys = (JSONArray) sourceData.get(KEY_TREEENTRYENTITY);

		// Allowed purchase orgs are fetched only for outsourced bills with a current org;
		// otherwise the list stays null, and checkPurorg is never reached.
		List<Long> purchOrgs = null;// 只有委外采购组织才执行
		if (("om_mftorder").equals(entityId)) {
			if (null != currentOrg) {
				purchOrgs = OrderQualityOrgService.queryFisqcRangeList(currentOrg.getLong(KEY_ID), "fispurchase",
						"02");
			}

		}

		DynamicObject material = null;
		for (int i = 0; i < arrEntrys.size(); i++) {

			JSONObject entryObj = arrEntrys.getJSONObject(i);

			if (null != entryObj) {
				// 物料
				Map<String, Object> checkMaterialMap = checkMaterial(entryObj, errorMsg);
				// checkMaterial always returns a map, so material is replaced on every row and is
				// null when the lookup failed; the unit and BOM checks then use that row's value.
				if (null != checkMaterialMap) {
					errorMsg = (String) checkMaterialMap.get("errorMsg");
					material = (DynamicObject) checkMaterialMap.get("material");
				}
				// 计量单位
				errorMsg = checkUnitByMaterial(entryObj, errorMsg, material);

				// 生产部门
				errorMsg = checkProducedept(sourceData, entryObj, errorMsg);

				// 工艺路线
				errorMsg = checkProcessroute(sourceData, entryObj, errorMsg);

				// BOM
				errorMsg = checkBomByMaterial(sourceData, entryObj, errorMsg, material);

				// 入库组织
				errorMsg = checkInwardept(sourceData, entryObj, errorMsg);

				// 仓库
				errorMsg = checkWarehouse(sourceData, entryObj, errorMsg);

				// 仓位
				errorMsg = checkLocation(sourceData, entryObj, errorMsg);

				// 以下仅用于委外工单的校验
				if (("om_mftorder").equals(entityId)) {
					// 加工商
					errorMsg = checkSupplier(sourceData, entryObj, errorMsg, currentOrg);
					// 采购组织
					errorMsg = checkPurorg(sourceData, entryObj, errorMsg, currentOrg, purchOrgs);
				}

			}

		}

		if (StringUtils.isNotBlank(errorMsg)) {
			sbMessage = sbMessage + errorMsg;
		}

		return sbMessage;

	}

	/**
	 * Resolves the row's material among those visible to the current org. It then requires a
	 * manufacturing-info record for it that fits the product type and the transaction type's
	 * shutdown control. It returns the updated message and the material, which stays null when
	 * there is no material object or no match.
	 */
	private static Map<String, Object> checkMaterial(JSONObject entryObj, String errorMsg) {
		StringBuilder sb = new StringBuilder();
		DynamicObject material = null;
		Map<String, Object> result = new HashMap<>(16);

		JSONObject materialObj = (JSONObject) entryObj.get("material");

		boolean flag = false;

		if (null != materialObj) {
			String materialNumber = materialObj.getString(KEY_NUMBER);
			QFilter materialFilter = new QFilter(KEY_NUMBER, "=", materialNumber);

			if (null != currentOrg) {
				QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
						Long.parseLong(currentOrg.getPkValue().toString()));

				if (null != qFilter) {
					materialFilter.and(qFilter);
				}
			}

			material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
					"id,baseunit,number,isenablematerialversion", new QFilter[] { materialFilter });

			if (null != material) {

				QFilter filter = new QFilter("masterid", "=", material.getLong(KEY_ID));

				String producttype = entryObj.getString("producttype");

				// This first filter is always replaced just below: main products need
				// ismainproduct "1", and every other type needs isjointproduct "1".
				QFilter qFilter1 = new QFilter("ismainproduct", "=", "C");
				if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
					qFilter1 = new QFilter("ismainproduct", "=", "1");
				} else {
					qFilter1 = new QFilter("isjointproduct", "=", "1");
				}

				// Shutdown control maps to the suspend flag: "1" allows "0" or "1", "2" allows
				// only "1", "3" allows only "0", and any other value keeps the default that allows
				// both.
				if (null != transactiontype) {
					QFilter qfilter2 = new QFilter(SUSPEND, "=", "0").or(new QFilter(SUSPEND, "=", "1"));
					if ("1".equals(transactiontype.get("shutdowncontrol").toString())) {
						qfilter2 = new QFilter(SUSPEND, "=", "0").or(new QFilter(SUSPEND, "=", "1"));
					} else if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {
						qfilter2 = new QFilter(SUSPEND, "=", "1");
					} else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {
						qfilter2 = new QFilter(SUSPEND, "=", "0");
					}

					filter.and(qfilter2);
				}

				filter.and(qFilter1);
				logger.info("orderImport->checkMaterial:" + filter.toString());

				// The manufacturing info must also be visible to the current org when one is
				// known.
				if (null != currentOrg) {
					QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
							Long.parseLong(currentOrg.getPkValue().toString()));

					if (null != qFilter) {
						filter.and(qFilter);
					}
				}

				DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo",
						KEY_ID, new QFilter[] { filter });

				if (null != mftmaterial) {
					flag = true;
				}
			}
			// The message covers both a material missing from bd_material and one without fitting
			// manufacturing info. In the second case the returned map still holds the bd_material
			// record.
			if (!flag) {
				sb.append(String.format(ResManager.loadKDString("物料（%1$s）不在可选范围内。", "OrderImportService_29",
						"bd-mpdm-business"), materialNumber));
			}

		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		result.put("errorMsg", errorMsg);
		result.put("material", material);
		return result;
	}

	/**
	 * A unit is required on every row. When the material resolved, the unit number must match one
	 * of the units that BaseDataServiceHelper lists for the material and its base unit. With no
	 * material, a present unit passes without comparison.
	 */
	private static String checkUnitByMaterial(JSONObject entryObj, String errorMsg, DynamicObject material) {

		StringBuilder sb = new StringBuilder();

		JSONObject unitObj = (JSONObject) entryObj.get("unit");
		if (null != unitObj && null != unitObj.get(KEY_NUMBER)
				&& !kd.bos.util.StringUtils.isEmpty(unitObj.getString(KEY_NUMBER))) {

			if (null != material) {

				String unitNumber = unitObj.getString(KEY_NUMBER);

				boolean flag = false;

				// 基本单位
				DynamicObject baseunitDO = material.getDynamicObject("baseunit");

				Long mid = material.getLong(KEY_ID);
				// A material without a base unit passes 0 as the base unit id.
				Long buid = baseunitDO == null ? 0 : baseunitDO.getLong(KEY_ID);

				// The returned ids are loaded as measure units, and only their numbers are
				// compared against the row's unit number.
				List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", Boolean.FALSE);

				QFilter fixconFilter = new QFilter(KEY_ID, "in", fixconunitlist);

				Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
						KEY_NUMBER, new QFilter[] { fixconFilter });

				if (null != units) {
					for (Map.Entry<Object, DynamicObject> entry : units.entrySet()) {
						DynamicObject unit = entry.getValue();
						if (null != unit) {
							String numberInUnit = unit.getString(KEY_NUMBER);
							if (StringUtils.equals(unitNumber, numberInUnit)) {
								flag = true;
								break;
							}
						}
					}
				}

				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("计量单位[%1$s]在物料[%2$s]上找不到匹配关系。",
							"OrderImportService_13", "bd-mpdm-business"), unitNumber,
							material.getString(KEY_NUMBER)));

				}
			}

		} else {
			// Reached when the unit object, its number, or the number's text is missing or empty,
			// whatever the material.
			sb.append(ResManager.loadKDString("计量单位不允许为空。", "OrderImportService_12",
					"bd-mpdm-business"));
		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * Runs only with a current org and a non-blank department number. Candidates are
	 * administrative orgs with status "C" that are enabled. An error is raised only when
	 * candidates exist and none has the row's number.
	 */
	private static String checkProducedept(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg) {
		StringBuilder sb = new StringBuilder();

		JSONObject producedeptObj = (JSONObject) entryObj.get("producedept");
		if (null != producedeptObj && null != producedeptObj.get(KEY_NUMBER) && null != currentOrg) {

			String producedeptObjNumber = producedeptObj.getString(KEY_NUMBER);
			if (kd.bos.util.StringUtils.isEmpty(producedeptObjNumber)) {
				return errorMsg;
			}

			boolean flag = false;
			long orgId = currentOrg.getLong(KEY_ID);

			// The status and enable values here are char literals, while the workshop filter below
			// uses strings.
			QFilter producedepFilter = new QFilter("fisadministrative", "=", "1");
			producedepFilter.and("status", "=", 'C');
			producedepFilter.and("enable", "=", '1');

			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			Map<Object, DynamicObject> workshops = BusinessDataServiceHelper.loadFromCache("mpdm_workshopsetup",
					"workshoporg", new QFilter[] { qFilter });

			// When the org has workshop setups, candidates are limited to their workshop orgs.
			if (null != workshops && !workshops.isEmpty()) {

				logger.info("checkProducedept->workshops:not null entry");

				Set<Long> idSet = new HashSet<>(workshops.size());
				for (Map.Entry<Object, DynamicObject> entry : workshops.entrySet()) {
					DynamicObject workshop = entry.getValue();
					if (null != workshop) {

						DynamicObject workshoporg = workshop.getDynamicObject("workshoporg");
						if (null != workshoporg) {
							idSet.add(Long.parseLong(workshoporg.getPkValue().toString()));
						}

					}
				}

				// 车间包含组织,过滤组织
				producedepFilter.and(KEY_ID, "in", idSet);
			} else {

				// Without workshop setups, candidates come from the org relation service for the
				// current org; an empty list ends the check with no message.
				List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", Long.valueOf(orgId));

				if (toOrg.isEmpty()) {
					return errorMsg;
				}

				producedepFilter.and(KEY_ID, "in", toOrg);
			}

			logger.info("checkProducedept->producedepFilter:" + producedepFilter.toString());

			Map<Object, DynamicObject> producedeps = BusinessDataServiceHelper.loadFromCache("bos_org",
					KEY_NUMBER, new QFilter[] { producedepFilter });

			// With no candidate departments the row passes, so an org with nothing to choose from
			// raises no error.
			if (null == producedeps || producedeps.isEmpty()) {
				return errorMsg;
			}

			if (null != producedeps) {
				logger.info("checkProducedept->producedeps:not null");

				for (Map.Entry<Object, DynamicObject> entry : producedeps.entrySet()) {
					DynamicObject producedep = entry.getValue();
					if (null != producedep) {
						String producedepNumber = producedep.getString(KEY_NUMBER);
						if (StringUtils.equals(producedeptObjNumber, producedepNumber)) {
							flag = true;
							break;
						}
					}
				}
			}

			if (!flag) {
				sb.append(String.format(ResManager.loadKDString("生产部门（%1$s）不在可选范围内。",
						"OrderImportService_30", "bd-mpdm-business"), producedeptObjNumber));
			}

		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * Applies only to main rows that carry a route, a material and a header org, all with
	 * non-blank numbers. The route must be among the routes the org may use that also fit the
	 * material's manufacturing info. Any failed lookup along the way leaves flag false and reports
	 * the pair.
	 */
	private static String checkProcessroute(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg) {

		StringBuilder sb = new StringBuilder();
		JSONObject orgObj = (JSONObject) sourceData.get("org");
		JSONObject mftmaterialObj = (JSONObject) entryObj.get("material");
		JSONObject processrouteObj = (JSONObject) entryObj.get("processroute");

		boolean flag = false;

		if (null != processrouteObj && null != orgObj && null != mftmaterialObj && null != entryObj
				&& "C".equals(entryObj.getString("producttype"))) {

			String orgNumber = orgObj.getString(KEY_NUMBER);
			String mftmaterialNumber = mftmaterialObj.getString(KEY_NUMBER);
			String processrouteNumber = processrouteObj.getString(KEY_NUMBER);

			if (StringUtils.isNotBlank(processrouteNumber) && StringUtils.isNotBlank(orgNumber)
					&& StringUtils.isNotBlank(mftmaterialNumber)) {

				QFilter orgFilter = new QFilter(KEY_NUMBER, "=", orgNumber);
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
						new QFilter[] { orgFilter });

				if (null != org) {
					// 允许使用组织
					QFilter pageFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route",
							Long.parseLong(org.getPkValue().toString()));

					QFilter bdmaterialFilter = new QFilter(KEY_NUMBER, "=", mftmaterialNumber);
					DynamicObject bdmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
							KEY_ID, new QFilter[] { bdmaterialFilter });

					if (null != bdmaterial) {
						QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
								Long.parseLong(org.getPkValue().toString()));

						mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.getPkValue()));

						DynamicObject mftmaterial = BusinessDataServiceHelper
								.loadSingleFromCache("bd_materialmftinfo", new QFilter[] { mftmaterialFilter });

						if (null != mftmaterial) {
							// OrderCommonService adds the material and org specific route filter;
							// a null result leaves only the org visibility filter.
							QFilter qfilter1 = OrderCommonService.getProcessRouteFilter(mftmaterial, org);
							if (null != qfilter1) {
								pageFilter.and(qfilter1);
							}

							Map<Object, DynamicObject> pdmRoutes = BusinessDataServiceHelper
									.loadFromCache("pdm_route", new QFilter[] { pageFilter });

							if (null != pdmRoutes) {

								for (Map.Entry<Object, DynamicObject> entry : pdmRoutes.entrySet()) {
									DynamicObject pdmRoute = entry.getValue();
									if (null != pdmRoute) {
										String numberInpdmRoute = pdmRoute.getString(KEY_NUMBER);
										if (StringUtils.equals(processrouteNumber, numberInpdmRoute)) {
											flag = true;
											break;
										}
									}
								}

							}

						}

					}

				}
				// The message appears for every failure inside the block, including an unknown org
				// or material, not only for an unrelated route.
				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("工艺路线（%1$s）与物料（%2$s）无关联关系。",
							"OrderImportService_23", "bd-mpdm-business"), processrouteNumber, mftmaterialNumber));
				}

			}

		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;

	}

	/**
	 * Applies only to main rows with a non-blank BOM number and a material already resolved by
	 * checkMaterial. The BOM must be one of that material's BOMs, limited to the transaction
	 * type's BOM types and the current org's visibility. Versioned BOMs must also be valid at the
	 * row's BOM expansion time.
	 */
	private static String checkBomByMaterial(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg,
											 DynamicObject material) {

		StringBuilder sb = new StringBuilder();

		JSONObject bomObj = (JSONObject) entryObj.get("bomid");

		boolean flag = false;

		if (null != material && null != bomObj && null != entryObj
				&& "C".equals(entryObj.getString("producttype"))) {

			String bomNumber = bomObj.getString(KEY_NUMBER);

			if (StringUtils.isNotBlank(bomNumber)) {

				// material is the bd_material record from checkMaterial, so BOMs are matched on
				// its id.
				QFilter qfilter = new QFilter("materialid", "=", material.getPkValue());

				// An empty or missing bomtypes collection adds no type limit.
				if (null != transactiontype) {
					logger.info("checkBomByMaterial->transactiontype null");

					DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
					List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(bomtypes);
					if (CollectionUtils.isNotEmpty(pkValues)) {
						qfilter.and(new QFilter("type", "in", pkValues));
					}

				}
				if (null != currentOrg) {
					QFilter bomFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",
							Long.parseLong(currentOrg.getPkValue().toString()));

					if (null != bomFilter) {
						qfilter.and(bomFilter);
					}
				}

				logger.info("checkBomByMaterial->qfilter:" + qfilter.toString());

				// When the material uses versions, every BOM found goes through the version date
				// test below.
				boolean isenablematerialversion = material.getBoolean("isenablematerialversion");

				Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
						"number,id,type,type.isversion,version,version.effectdate,version.invaliddate", new QFilter[] { qfilter });

				if (MapUtils.isNotEmpty(boms)) {

					for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
						DynamicObject bom = entry.getValue();
						String numberInBom = bom.getString(KEY_NUMBER);


						// 物料启用版本或BOM类型为版本BOM时，按版本有效期判断BOM是否有效
						if (null != bom && (isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion"))){
							// Reached for versioned materials or BOM types marked isversion. Such
							// a BOM without both dates is skipped. So is one whose window excludes
							// the expansion time.
							logger.info("checkBomByMaterial->isVersionBOM:" + numberInBom);
							String expendbomtimeObj = entryObj.getString("expendbomtime");
							Date expendbomtime = null;
							// The time is parsed as "yyyy-MM-dd HH:mm:ss"; a blank value or a
							// parse failure leaves it null, and then only the presence of both
							// dates is tested.
							if(StringUtils.isNotBlank(expendbomtimeObj)){
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									expendbomtime = sdf.parse(expendbomtimeObj);
									if(expendbomtime == null){
										continue;
									}
								} catch (ParseException e) {

								}
							}
							Date effectDate = bom.getDate("version.effectdate");
							Date invalidDate = bom.getDate("version.invaliddate");
							// The bounds are inclusive because after and before are strict: for a
							// version running from day 1 to day 10, a time on day 10 passes and
							// one on day 11 is skipped.
							if(null == effectDate || null == invalidDate
									||(null != expendbomtime && expendbomtime.after(invalidDate))
									||(null != expendbomtime && expendbomtime.before(effectDate))){
								logger.info("checkBomByMaterial->isInvalidVersionBOM:" + numberInBom);
								continue;
							}
						}

						logger.info("checkBomByMaterial->numberInBom:" + numberInBom);
						// A skipped BOM cannot match, so a number that is only valid outside its
						// window is reported as unrelated.
						if (StringUtils.equals(bomNumber, numberInBom)) {
							logger.info("checkBomByMaterial->bomNumber:" + bomNumber);
							flag = true;
							break;
						}
					}
				}
				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("BOM（%1$s）与物料（%2$s）无关联关系。",
							"OrderImportService_16", "bd-mpdm-business"), bomNumber,
							material.getString(KEY_NUMBER)));
				}

			}
		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * Checks the row's inbound org only when it and the header org have non-blank numbers.
	 * Candidates are enabled inventory orgs with status "C". An error is raised only when
	 * candidates exist and none matches.
	 */
	private static String checkInwardept(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg) {
		StringBuilder sb = new StringBuilder();
		JSONObject inwardeptObj = (JSONObject) entryObj.get("inwardept");
		JSONObject orgObj = (JSONObject) sourceData.get("org");

		boolean flag = false;
		if (null != inwardeptObj && null != orgObj) {
			String inwardeptObjNumber = inwardeptObj.getString(KEY_NUMBER);
			String orgNumber = orgObj.getString(KEY_NUMBER);

			if (StringUtils.isNotBlank(inwardeptObjNumber) && StringUtils.isNotBlank(orgNumber)) {

				QFilter qfilter = new QFilter("fisinventory", "=", "1");
				qfilter.and("status", "=", "C");
				qfilter.and("enable", "=", "1");

				QFilter orgFilter = new QFilter(KEY_NUMBER, "=", orgNumber);
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", KEY_ID,
						new QFilter[] { orgFilter });

				if (org != null) {

					// With a known header org, candidates are limited to the ids
					// OrderCommonService returns; an empty list ends the check with no message. An
					// unknown header org adds no limit.
					List<Long> inwareOrgFilter = OrderCommonService.getInwareOrgFilter((Long) org.getPkValue());

					if (inwareOrgFilter.isEmpty()) {
						return errorMsg;
					}

					qfilter.and(new QFilter(KEY_ID, "in", inwareOrgFilter));
				}

				// 入库组织
				Map<Object, DynamicObject> inwardepts = BusinessDataServiceHelper.loadFromCache("bos_org",
						KEY_NUMBER, new QFilter[] { qfilter });

				// No candidate orgs means no error for this row.
				if (null == inwardepts || inwardepts.isEmpty()) {
					return errorMsg;
				}

				if (null != inwardepts) {

					for (Map.Entry<Object, DynamicObject> entry : inwardepts.entrySet()) {
						DynamicObject inwardept = entry.getValue();
						if (null != inwardept) {
							String numberInInwardept = inwardept.getString(KEY_NUMBER);
							if (StringUtils.equals(inwardeptObjNumber, numberInInwardept)) {
								flag = true;
								break;
							}
						}
					}
				}

				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("入库组织（%1$s）不在可选范围内。",
							"OrderImportService_31", "bd-mpdm-business"), inwardeptObjNumber));
				}

			}
		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * Requires the row's warehouse to be one of the warehouses of its inbound org and visible to
	 * that org. If the inbound org number matches nothing, the warehouse is reported as well.
	 */
	private static String checkWarehouse(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg) {

		StringBuilder sb = new StringBuilder();

		JSONObject warehouseObj = (JSONObject) entryObj.get("warehouse");
		JSONObject inwardeptObj = (JSONObject) entryObj.get("inwardept");

		if (null != warehouseObj && null != inwardeptObj) {

			boolean flag = false;
			String warehouseObjNumber = warehouseObj.getString(KEY_NUMBER);
			String orgNumber = inwardeptObj.getString(KEY_NUMBER);

			if (StringUtils.isNotBlank(warehouseObjNumber) && StringUtils.isNotBlank(orgNumber)) {

				QFilter filter = new QFilter(KEY_NUMBER, "=", warehouseObjNumber);

				QFilter orgFilter = new QFilter(KEY_NUMBER, "=", orgNumber);
				DynamicObject inwardept = BusinessDataServiceHelper.loadSingleFromCache("bos_org", KEY_ID,
						new QFilter[] { orgFilter });

				if (null != inwardept) {

					// 获取入库组织的全部仓库
					Long[] warehouseids = WarehouseHelper
							.getAllWarehouseIDs(Long.parseLong(inwardept.getPkValue().toString()));

					List<Long> ids = new ArrayList<>();
					for (Long warehouseid : warehouseids) {
						if (warehouseid != null) {
							ids.add(warehouseid);
						}
					}

					// When the inbound org has no warehouses, an id filter of 0 is used in place
					// of an empty in-list.
					if (!ids.isEmpty()) {
						filter.and(new QFilter(KEY_ID, "in", ids));
					} else {
						filter.and(new QFilter(KEY_ID, "=", Long.valueOf("0")));
					}

					QFilter inwardeptFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse",
							Long.parseLong(inwardept.getPkValue().toString()));
					if (null != inwardeptFilter) {
						filter.and(inwardeptFilter);
					}

					DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache("bd_warehouse", KEY_ID,
							new QFilter[] { filter });

					if (null != warehouse) {
						flag = true;
					}
				}
				// Both numbers go into the message, because the warehouse may be missing or may
				// simply not belong to that org.
				if (!flag) {
					sb.append(String.format(ResManager.loadKDString(
							"仓库（%1$s）不存在或者与库存组织（%2$s）没有委托关系。", "OrderImportService_18",
							"bd-mpdm-business"), warehouseObjNumber, orgNumber));
				}
			}
		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}

		return errorMsg;

	}

	/**
	 * A location needs a warehouse. When both are given, the warehouse must have locations enabled
	 * and list that location number in its entries.
	 */
	private static String checkLocation(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg) {

		StringBuilder sb = new StringBuilder();

		JSONObject warehouseObj = (JSONObject) entryObj.get("warehouse");
		JSONObject locationObj = (JSONObject) entryObj.get("location");

		boolean flag = false;

		// A location with no warehouse is reported at once, without any lookup.
		if (null == warehouseObj && null != locationObj) {
			String locationObjNumber = locationObj.getString(KEY_NUMBER);
			sb.append(String.format(
					ResManager.loadKDString("请先录入仓库，再录入仓位（%1$s）。", "OrderImportService_24",
							"bd-mpdm-business"),
					locationObjNumber));

		} else {

			if (null != warehouseObj && null != locationObj) {

				String warehouseObjNumber = warehouseObj.getString(KEY_NUMBER);
				String locationObjNumber = locationObj.getString(KEY_NUMBER);

				if (StringUtils.isNotBlank(warehouseObjNumber) && StringUtils.isNotBlank(locationObjNumber)) {

					QFilter warehouseFilter = new QFilter(KEY_NUMBER, "=", warehouseObjNumber);
					DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache("bd_warehouse",
							new QFilter[] { warehouseFilter });

					if (null != warehouse) {

						boolean isopenlocation = warehouse.getBoolean("isopenlocation");
						// A warehouse without locations gets this message, and because flag stays
						// false, the no-relation message below is appended too. A warehouse number
						// that matches nothing gets only the no-relation message.
						if (!isopenlocation) {
							sb.append(String.format(ResManager.loadKDString(
									"仓库（%1$s）未启用仓位，不允许填写仓位。", "OrderImportService_32",
									"bd-mpdm-business"), warehouseObjNumber, locationObjNumber));
						} else {

							// The warehouse was loaded with default fields, and its entry
							// collection holds the allowed locations compared by number.
							DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");

							for (int i = 0; i < col.size(); i++) {
								DynamicObject obj = col.get(i);

								if (null != obj) {

									DynamicObject location = (DynamicObject) obj.get("location");

									if (null != location) {
										String locationNumber = location.getString(KEY_NUMBER);
										if (StringUtils.equals(locationObjNumber, locationNumber)) {
											flag = true;
											break;
										}
									}

								}
							}

						}

					}

					if (!flag) {
						sb.append(String.format(ResManager.loadKDString(
								"仓库（%1$s）与仓位（%2$s）无关联关系。", "OrderImportService_20",
								"bd-mpdm-business"), warehouseObjNumber, locationObjNumber));

					}

				}

			}
		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}

		return errorMsg;

	}

	/**
	 * For outsourced bills only: a supplier number, when given, must match a supplier visible to
	 * the current org. A missing supplier object or org skips the check.
	 */
	private static String checkSupplier(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg,
			DynamicObject org) {

		StringBuilder sb = new StringBuilder();

		JSONObject supplierObj = (JSONObject) entryObj.get("supplier");
		if (null != supplierObj && null != org) {

			boolean flag = false;

			String supplierObjNumber = supplierObj.getString(KEY_NUMBER);
			if (StringUtils.isNotBlank(supplierObjNumber)) {

				QFilter supplierFilter = new QFilter(KEY_NUMBER, "=", supplierObjNumber);
				QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier",
						Long.parseLong(org.getPkValue().toString()));

				if (null != filter) {
					supplierFilter.and(filter);
				}

				DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
						new QFilter[] { supplierFilter });

				if (null != supplier) {
					flag = true;
				}

				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("委外加工商（%1$s）不在选择范围内。",
							"OrderImportService_33", "bd-mpdm-business"), supplierObjNumber));
				}

			}

		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * For outsourced bills only: a purchase org number, when given, must resolve to an org whose
	 * id is in purchOrgs. An unknown number and a null or empty purchOrgs list both raise the
	 * message.
	 */
	private static String checkPurorg(Map<String, Object> sourceData, JSONObject entryObj, String errorMsg,
			DynamicObject org, List<Long> purchOrgs) {

		StringBuilder sb = new StringBuilder();

		JSONObject purorgObj = (JSONObject) entryObj.get("purorg");
		if (null != purorgObj && null != org) {

			boolean flag = false;

			String purorgObjNumber = purorgObj.getString(KEY_NUMBER);
			if (StringUtils.isNotBlank(purorgObjNumber)) {

				QFilter purorgFilter = new QFilter(KEY_NUMBER, "=", purorgObjNumber);

				DynamicObject purorg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", KEY_ID,
						new QFilter[] { purorgFilter });

				if (null != purorg && null != purchOrgs && purchOrgs.size() > 0) {
					long purorgId = purorg.getLong(KEY_ID);
					if (purchOrgs.contains(purorgId)) {
						flag = true;
					}
				}

				if (!flag) {
					sb.append(String.format(ResManager.loadKDString("采购组织（%1$s）不在选择范围内。",
							"OrderImportService_34", "bd-mpdm-business"), purorgObjNumber));
				}

			}

		}

		if (StringUtils.isNotBlank(sb)) {
			errorMsg = errorMsg + sb;
		}
		return errorMsg;
	}

	/**
	 * && binds tighter than ||, so this is true for a non-null empty option map, or for any option
	 * when the request client is "api". A null option therefore reduces to the client test alone.
	 */
	private static boolean isfromapi(Map<String, Object> option) {
		return option != null && option.isEmpty() || RequestContext.get().getClient().equals("api");
	}

}
