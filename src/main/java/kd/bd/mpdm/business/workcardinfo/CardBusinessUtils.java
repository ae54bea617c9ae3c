/*
 * Static helpers for work card material records and related base data, with no mutable shared
 * state; only the DB route constant is shared. They list machine models through direct SQL, pick
 * the highest approved material table version, and build the next version number from a version
 * generation rule by walking combinations of rule entry values in order. They also load card
 * material records, group their entry lines by material and profession, test whether two date
 * ranges overlap, and rebuild multi-select base data collections with only the ids copied.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class CardBusinessUtils {
	/**
	 * Route named "scm", used only by the direct SQL query in getModelOneList.
	 */
	private final static DBRoute scmDBRoute = new DBRoute("scm");

	/**********************
	 *
	 * 获取 机型1 列表信息
	 * 
	 * @Methodname getModelOneList
	 * @param materialtype 物料分类
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> getModelOneList(DynamicObject materialtype) {
		// A null type or a type without a modelmpdone value returns the shared empty list, so
		// callers must not add to that result.
		if (materialtype == null || materialtype.get("modelmpdone") == null) {
			return Collections.emptyList();
		}

		List<Map<String, Object>> maplist = new ArrayList<>(16);
		String modelmpdone = materialtype.getString("modelmpdone");
		final StringBuilder bf = new StringBuilder();
		// Distinct drops repeated modelone values; only enabled ('1') and audited ('C') rows
		// count, and the single ? is bound to the modelmpdone string.
		bf.append(" Select distinct fmodelone  from t_mpdm_mrtype");
		bf.append(" where fmodelmpdone = ?");
		bf.append(" and fenable = '1' and fstatus = 'C' ");

		// The try block closes the DataSet after iteration; each row becomes a one-key map under
		// "modelone".
		try (DataSet ds = DB.queryDataSet("mmc-CardBusinessUtils-getModelOneList", scmDBRoute, bf.toString(),
				new String[] { modelmpdone })) {
			for (Row row : ds) {
				String fmodelone = row.getString("fmodelone");
				Map<String, Object> map1 = new HashMap<>();
				map1.put("modelone", fmodelone);

				maplist.add(map1);
			}
		}

		return maplist;
	}

	/**********************
	 *
	 * 获取物工卡物料表最大版本
	 * 
	 * @Methodname getCardMaterialMaxVersion
	 * @param orgID         组织ID
	 * @param workCardID    物工卡信息CID
	 * @param modelmpdone   机型
	 * @param cabinconfigID 客舱配置ID
	 * @return String
	 */
	@SuppressWarnings("unused")
	public static String getCardMaterialMaxVersion(Long orgID, Long workCardID, String modelmpdone, Long cabinconfigID) {
		String selectFields = "version";

		QFilter qFilter = new QFilter("workcard.id", "=", workCardID);
		// 状态为已审核
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));

		// A blank model, or a null or zero cabin config ID, leaves that condition out, so versions
		// across all models or cabin configs are compared.
		if (StringUtils.isEmpty(modelmpdone) == false) {
			qFilter.and(new QFilter("modelmpdone", "=", modelmpdone));
		}
		if (cabinconfigID != null && cabinconfigID != 0) {
			qFilter.and(new QFilter("cabinconfig.id", "=", cabinconfigID));
		}

		// 按组织取基础资料的数据范围过滤
		QFilter userOrgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_cardmatcommand", orgID);
		// Starts empty, so when no row passes the filters the result is "".
		String maxVersion = "";

		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-CardBusinessUtils-getCardMaterialMaxVersion",
				"mpdm_cardmatcommand", selectFields, new QFilter[] { qFilter, userOrgFilter }, "")) {
			for (Row row : ds) {
				// A null version counts as "", which never beats the current maximum.
				String version = row.getString("version") == null ? "" : row.getString("version");

				// The comparison is lexicographic String.compareTo, not numeric: "V9" beats "V10"
				// because '9' sorts after '1'.
				if (version.compareTo(maxVersion) > 0) {
					maxVersion = version;
				}
			}
		}

		return maxVersion;
	}

	/**************************
	 *
	 * 获取当前配置，下一版本号
	 * 
	 * @Methodname getVersion
	 * @param entityName     实体编码
	 * @param currentVersion 当前编码
	 * @return String
	 */
	public static String getVersion(String entityName, String currentVersion) {
		// The rule is picked by scope equal to the entity name, audited and enabled; it is read
		// through the cache, so repeated calls need not hit the database.
		QFilter qFilter = new QFilter("scope", "=", entityName);
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		String selectProperties = "ruleentry,ruleentry.type,ruleentry.versionserial,"
				+ "ruleentry.versionserial.serialentry.serialumber,ruleentry.contchar,ruleentry.separator";

		// 版本生成规则
		DynamicObject versionRule = BusinessDataServiceHelper.loadSingleFromCache("mpdm_versiongeneraterule",
				selectProperties, new QFilter[] { qFilter });
		// No rule, or a rule without entries, gives "".
		if (versionRule == null) {
			return "";
		}

		// 规则子单据体
		DynamicObjectCollection coll = versionRule.getDynamicObjectCollection("ruleentry");
		if (coll == null || coll.isEmpty()) {
			return "";
		}

		// 按单据体顺序取数，最多取10级
		int collSize = coll.size();
		// list1 to list10 hold the candidate values of rule entries 0 to 9 in entry order; an
		// eleventh or later entry matches no switch case and adds nothing.
		StringBuilder sf = new StringBuilder();
		List<String> list1 = new ArrayList<>(16); // 级别1记录
		List<String> list2 = new ArrayList<>(16); // 级别2记录
		List<String> list3 = new ArrayList<>(16); // 级别3记录
		List<String> list4 = new ArrayList<>(16); // 级别4记录
		List<String> list5 = new ArrayList<>(16); // 级别5记录
		List<String> list6 = new ArrayList<>(16); // 级别6记录
		List<String> list7 = new ArrayList<>(16); // 级别7记录
		List<String> list8 = new ArrayList<>(16); // 级别8记录
		List<String> list9 = new ArrayList<>(16); // 级别9记录
		List<String> list10 = new ArrayList<>(16); // 级别10记录

		for (int i = 0; i < collSize; i++) {
			DynamicObject ruleEntry = coll.get(i);
			List<String> lists = new ArrayList<>(16);
			String separator = ruleEntry.getString("separator") == null ? "" : ruleEntry.getString("separator");

			// Type "A" is a constant, contchar plus separator as a single value; any other type
			// takes each serial number of the linked version serial, each suffixed by the
			// separator.
			if ("A".equals(ruleEntry.getString("type"))) {
				// 常量
				lists.add((ruleEntry.getString("contchar") == null ? "" : ruleEntry.getString("contchar")) + separator);
			} else {
				DynamicObject vserionSerial = ruleEntry.getDynamicObject("versionserial");

				if (vserionSerial != null) {
					lists = getSerialNumberList(vserionSerial.getDynamicObjectCollection("serialentry"), separator);
				}
			}

			// An entry that yields nothing still contributes one empty string, so it does not
			// empty the product of the lists below.
			if (lists.isEmpty()) {
				lists.add("");
			}

			switch (i) {
			case 0: {
				list1.addAll(lists);
				break;
			}
			case 1: {
				list2.addAll(lists);
				break;
			}
			case 2: {
				list3.addAll(lists);
				break;
			}
			case 3: {
				list4.addAll(lists);
				break;
			}
			case 4: {
				list5.addAll(lists);
				break;
			}
			case 5: {
				list6.addAll(lists);
				break;
			}
			case 6: {
				list7.addAll(lists);
				break;
			}
			case 7: {
				list8.addAll(lists);
				break;
			}
			case 8: {
				list9.addAll(lists);
				break;
			}
			case 9: {
				list10.addAll(lists);
				break;
			}
			}
		}

		// Levels with no rule entry also get a single "", so each nested loop runs at least once
		// and adds nothing to the text.
		if (list1.isEmpty()) {
			list1.add("");
		}
		if (list2.isEmpty()) {
			list2.add("");
		}
		if (list3.isEmpty()) {
			list3.add("");
		}
		if (list4.isEmpty()) {
			list4.add("");
		}
		if (list5.isEmpty()) {
			list5.add("");
		}
		if (list6.isEmpty()) {
			list6.add("");
		}
		if (list7.isEmpty()) {
			list7.add("");
		}
		if (list8.isEmpty()) {
			list8.add("");
		}
		if (list9.isEmpty()) {
			list9.add("");
		}
		if (list10.isEmpty()) {
			list10.add("");
		}

		// The loops walk the product of the lists with level 1 slowest and level 10 fastest, and
		// the first concatenation that sorts after currentVersion wins. Example: entry 1 constant
		// "V" with empty separator, entry 2 serials 01, 02, 03; candidates are V01, V02, V03, so
		// currentVersion "V01" gives "V02" and "V03" gives "".
		for (int i = 0; i < list1.size(); i++) {
			for (int j = 0; j < list2.size(); j++) {
				for (int i3 = 0; i3 < list3.size(); i3++) {
					for (int i4 = 0; i4 < list4.size(); i4++) {
						for (int i5 = 0; i5 < list5.size(); i5++) {
							for (int i6 = 0; i6 < list6.size(); i6++) {
								for (int i7 = 0; i7 < list7.size(); i7++) {
									for (int i8 = 0; i8 < list8.size(); i8++) {
										for (int i9 = 0; i9 < list9.size(); i9++) {
											for (int i10 = 0; i10 < list10.size(); i10++) {
												sf.setLength(0);
												sf.append(list1.get(i));
												sf.append(list2.get(j));
												sf.append(list3.get(i3));
												sf.append(list4.get(i4));
												sf.append(list5.get(i5));
												sf.append(list6.get(i6));
												sf.append(list7.get(i7));
												sf.append(list8.get(i8));
												sf.append(list9.get(i9));
												sf.append(list10.get(i10));

												// Ordering is String.compareTo, so serial values
												// must sort lexicographically in entry order for the
												// next version to be the adjacent one.
												if (sf.toString().compareTo(currentVersion) > 0) {
													return sf.toString();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// No combination sorts after currentVersion, so there is no next version and "" is
		// returned.
		return "";
	}

	/*********************
	 * 
	 * 获取流水号序列
	 * 
	 * @Methodname getSerialNumberList
	 * @param serialEntryColl 流水号子单据体集合
	 * @param separator       分隔符
	 * @return List<String>
	 */
	private static List<String> getSerialNumberList(DynamicObjectCollection serialEntryColl, String separator) {
		if (serialEntryColl == null || serialEntryColl.isEmpty()) {
			return Collections.emptyList();
		}

		// 返回信息
		List<String> serialNumberList = new ArrayList<>(serialEntryColl.size());
		// Serial numbers are kept in entry order, which sets the order getVersion tries them in.
		for (int i = 0; i < serialEntryColl.size(); i++) {
			// 流水号数据记录
			DynamicObject serialEntry = serialEntryColl.get(i);
			serialNumberList.add(serialEntry.getString("serialumber") + separator);
		}

		return serialNumberList;
	}

	/******************
	 * 
	 * 根据id集合获取物工卡物料表实体
	 * 
	 * @Methodname getCardMaterialCmdAll
	 * @param idSet 主键ID集合
	 * @return Map<Long, DynamicObject>
	 */
	public static Map<Long, DynamicObject> getCardMaterialCmdAll(Set<Long> idSet, DynamicObjectType type) {
		QFilter qFilter = new QFilter("id", "in", idSet);
		// The result holds one entry per loaded record, keyed by that record's id.
		Map<Long, DynamicObject> dyMap = new HashMap<>(idSet.size());
		DynamicObject cmdNullObj = ORM.create().newDynamicObject("mpdm_cardmatcommand");
		// A new empty mpdm_cardmatcommand object only supplies the full entity type, so the
		// records are loaded with all of its fields.
		DynamicObject[] dyColl = BusinessDataServiceHelper.load(idSet.toArray(), cmdNullObj.getDynamicObjectType());

		for (DynamicObject dy : dyColl) {
			dyMap.put(dy.getLong("id"), dy);
		}

		return dyMap;
	}

	/**
	 * Comma-separated field list of mpdm_cardmatcommand header fields and entryentity line fields;
	 * the last item has no trailing comma, so it can be passed as is to a property-limited load.
	 */
	public static String getSelectProperties() {
		StringBuilder sf = new StringBuilder();

		// 主要因素
		sf.append("id, ");
		sf.append("workcard, ");
		sf.append("productmaterial, ");
		sf.append("modelmpdone, ");
		sf.append("cabinconfig, ");
		sf.append("version, ");
		sf.append("status, ");
		sf.append("enable, ");
		sf.append("needmaterial, ");
		sf.append("nocheck, ");
		sf.append("isnewversion, ");
		sf.append("fromchange, ");

		// 物工卡单据体物料字段按需取
		sf.append("entryentity.id, ");
		sf.append("entryentity.seq, ");
		sf.append("entryentity.entrytype, ");
		sf.append("entryentity.entrymaterial, ");
		sf.append("entryentity.entrymftmaterial, ");
		sf.append("entryentity.enrtyunit, ");
		sf.append("entryentity.entrybaseunit, ");
		sf.append("entryentity.entryqty, ");
		sf.append("entryentity.baseqty, ");
		sf.append("entryentity.isrequireqtyset, ");
		sf.append("entryentity.paramremark, ");
		sf.append("entryentity.entryprofessiona, ");
		sf.append("entryentity.isentryqtylimit, ");
		sf.append("entryentity.entrylimittop, ");
		sf.append("entryentity.entrylimitlow, ");
		sf.append("entryentity.validdate, ");
		sf.append("entryentity.invaliddate, ");
		sf.append("entryentity.materialattr, ");
		sf.append("entryentity.cmdentryid, ");
		sf.append("entryentity.cardoperationno, ");
		sf.append("entryentity.isreplacement, ");
		sf.append("entryentity.materielmtc, ");
		sf.append("entryentity.isbackflush, ");
		sf.append("entryentity.entryiskey, ");
		sf.append("entryentity.entrysn, ");
		sf.append("entryentity.entryresptype, ");
		sf.append("entryentity.entryresp, ");
		sf.append("entryentity.entryownertype, ");
		sf.append("entryentity.entryowner, ");
		sf.append("entryentity.issuemode, ");
		sf.append("entryentity.supplyorg, ");
		sf.append("entryentity.warehouse, ");
		sf.append("entryentity.location, ");
		sf.append("entryentity.isstockalloc, ");
		sf.append("entryentity.outorg, ");
		sf.append("entryentity.outwarehouse, ");
		sf.append("entryentity.outlocation, ");
		sf.append("entryentity.entryremark ");

		return sf.toString();
	}

	/*****************************
	 * 
	 * 获取物工卡物料表信息
	 * 
	 * @Methodname getCardMaterialCmd
	 * @param pkID 物工卡物料表CID
	 * @return DynamicObject
	 */
	public static DynamicObject getCardMaterialCmd(Long pkID) {
		// Loads only the fields named by getSelectProperties, so other properties of the record
		// are not loaded.
		return BusinessDataServiceHelper.loadSingle(pkID, "mpdm_cardmatcommand", getSelectProperties());
	}

	/***********************
	 * 
	 * 根据物工卡物料表ID获取单据体信息
	 * 
	 * @param pkID 物工卡物料表主键ID
	 * @return Map<String, List<Map<String, Object>>>
	 */
	public static Map<String, List<Map<String, Object>>> getCardMaterialCmdEntryMap(Long pkID) {
		// Aliases let the row getters below read entryentityid, entrymaterialID and the others by
		// these names.
		StringBuilder sf = new StringBuilder();
		sf.append("id, ");
		sf.append("entryentity.id entryentityid, ");
		sf.append("entryentity.entrymaterial.id entrymaterialID, ");
		sf.append("entryentity.entryprofessiona.id entryprofessionaid, ");
		sf.append("entryentity.validdate validdate, ");
		sf.append("entryentity.invaliddate invaliddate ");

		QFilter qFilter = new QFilter("id", "=", pkID); // 物工卡物料CID

		// 返回值变量定义
		Map<String, List<Map<String, Object>>> returnMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-CardBusinessUtils-getCardMaterialCmdEntryMap",
				"mpdm_cardmatcommand", sf.toString(), new QFilter[] { qFilter }, "")) {
			for (Row row : ds) {
				// 单据体ID
				Long entryID = row.getLong("entryentityid");
				Long entrymaterialID = row.getLong("entrymaterialID"); // 物料ID
				Long entryprofessionaid = row.getLong("entryprofessionaid"); // 专业
				Date validdate = row.getDate("validdate"); // 生效日期
				Date invaliddate = row.getDate("invaliddate"); // 失效日期

				// 区分标识
				String midStr = String.valueOf(entrymaterialID) + "_" + String.valueOf(entryprofessionaid);

				// 缓存使用的Map
				Map<String, Object> rowMap = new HashMap<>(16);
				rowMap.put("entryID", entryID);
				rowMap.put("validdate", validdate);
				rowMap.put("invaliddate", invaliddate);

				// Lines sharing a key collect in one list in query order; putting an existing list
				// back changes nothing.
				List<Map<String, Object>> rowList = returnMap.get(midStr);
				if (rowList == null) {
					rowList = new ArrayList<>(16);
				}

				// 记录
				rowList.add(rowMap);
				returnMap.put(midStr, rowList);
			}
		}

		return returnMap;
	}

	/********************
	 *
	 * 日期是否存在交集
	 * 
	 * @Methodname isDateUnion
	 * @param beginDate1 日期区间1 起始
	 * @param endDate1   日期区间1 截止
	 * @param beginDate2 日期区间2 起始
	 * @param endDate2   日期区间2 终止
	 * @return true 存在交集; false 不存在交集
	 */
	public static boolean isDateUnion(Date beginDate1, Date endDate1, Date beginDate2, Date endDate2) {
		// 有交集
		if (beginDate1.before(endDate2) && endDate1.after(beginDate2)) {
			// Overlap needs strict before and after, so ranges that only touch, where the first
			// ends at the instant the second begins, count as not overlapping.
			return true;
		}

		// 无交集
		return false;
	}

	/*********************
	 * 
	 * 获取空集合
	 * 
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection getNullColl() {
		// Builds a new empty collection on each call, so callers can fill it without affecting one
		// another.
		return new DynamicObjectCollection();
	}

	/**********************
	 * 
	 * 转换为多选基础资料支持的格式
	 * 
	 * @param entityName        实体编码
	 * @param sourceData        数据来源
	 * @param propertyName      对象名称
	 * @param proEntityNum      基础资料实体编码
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection trasnsMulBaseDynamicObjectCollection(String entityName, Object sourceData,
			String propertyName, String proEntityNum) {
		// Null data, or data that is not a multi-select base data collection, yields a new empty
		// collection; an empty multi-select collection is returned as the same object.
		if (sourceData == null) {
			return CardBusinessUtils.getNullColl();
		}
		if (sourceData instanceof MulBasedataDynamicObjectCollection) {
			// 多基础字段
			MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection) sourceData;

			if (sourceColl.isEmpty()) {
				return sourceColl;
			}

			List<Object> basedataList = new ArrayList<>(sourceColl.size());
			for (int i = 0; i < sourceColl.size(); i++) {
				DynamicObject dy = sourceColl.get(i);
				// Each row's fbasedataid holds the referenced base data object; these are
				// collected in row order and passed on.
				basedataList.add(dy.getDynamicObject("fbasedataid"));
			}

			return getEntryMulBaseDataDyColl(entityName, basedataList, propertyName, proEntityNum);
		} else {
			return CardBusinessUtils.getNullColl();
		}
	}

	public static DynamicObjectCollection getEntryMulBaseDataDyColl(String entityName, List<Object> fieldValueIds,
			String fieldName, String mulBasedataEntity) {
		// A new entityName object supplies the named field's collection and row type, so the rows
		// built below fit that field's structure.
		DynamicObject paySchDy = ORM.create().newDynamicObject(entityName);
		DynamicObjectCollection dyColl = paySchDy.getDynamicObjectCollection(fieldName);
		// 多选基础资料行类型
		DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
		for (int i = 0; i < fieldValueIds.size(); i++) {
			// 多选基础资料行记录
			DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
			// Each row gets a new mulBasedataEntity object carrying only the source's primary key;
			// null source entries are skipped, so the result can be shorter than the input.
			DynamicObject payBizActDy = BusinessDataServiceHelper.newDynamicObject(mulBasedataEntity);
			// 复制Id
			DynamicObject data = (DynamicObject) fieldValueIds.get(i);
			if (data != null) {
				payBizActDy.set("id", data.getPkValue());
				mulBasedataDy.set("fbasedataid", payBizActDy);
				dyColl.add(mulBasedataDy);
			}

		}
		// The returned collection belongs to the new entityName object built above.
		return dyColl;
	}
}
