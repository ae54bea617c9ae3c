/*
 * Finds manufacturing-BOM entries that fit a replacement plan's main materials, records them in an
 * execution log bill and then applies the replacement to each BOM through a remote service while
 * tracking progress in that log. Matching runs from getEffectBomEntryIdSetByFilter: it loads the
 * plan, queries BOM entry rows into JSON objects and groups entry ids under replacement group
 * numbers. The insertExecLog methods turn such a group map into a log head with one log entry per
 * BOM entry and save it. updateBomEntryByLog reads the saved log back and processes it group by
 * group. The instance keeps no mutable state; the shared state is the log record, which is saved
 * after every step.
 */
package kd.bd.mpdm.business.bom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class ReplacePlanBusiness {
	/**
	 * Used only to report exceptions from saving the log in saveLogSetp.
	 */
	private static final Log logger = LogFactory.getLog(ReplacePlanBusiness.class);
	/**
	 * Progress value written to the log head once all groups have been processed.
	 */
	private static final BigDecimal ONE00 = new BigDecimal("100");
	/**
	 * Progress cap used while groups are still running, so that 100 is only written when the run
	 * ends.
	 */
	private static final BigDecimal ONE99 = new BigDecimal("99");
	/**
	 * Database route for the raw SQL fallback in updateLogEnd, used when saving the log through
	 * the entity layer fails.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Marks a log head failed and its progress complete; its one parameter is the log primary key.
	 */
	public static final String UPDATELOGERROR_SQL = " update t_mpdm_replaceplanlog "
			+ "set frunstatus = 'D',fcalculatepro = 100 where fid = ?";
	/**
	 * Marks every entry of that log failed with a fixed message; the parameter is the log head id,
	 * not an entry id.
	 */
	public static final String UPDATELOGENTRYERROR_SQL = " update t_mpdm_repplanlogentry "
			+ "set fentryexecstatus = 'D',fdetiallog = 'save log error' where fid = ?";

	/**
	 * 获取符合计划更新的bom分录Map
	 * 
	 * @param bizOrg        业务组织
	 * @param replacePlanId 替代方案ID
	 * @param isAdd         是否新增替代
	 * @return 符合替代方案的bom分录Map,key:replaceGroupNo(替代行号),value:bomentryIdSet(bom分录ID)
	 */
	public Map<String, Set<Long>> getEffectBomEntryIdSet(Long bizOrg, Long replacePlanId, boolean isAdd) {
		// No extra filter is passed, so every BOM of the organisation that passes the plan-based
		// conditions is considered.
		return getEffectBomEntryIdSetByFilter(bizOrg, null, replacePlanId, isAdd);
	}

	public Map<String, Set<Long>> getEffectBomEntryIdSet(Long bizOrg, Set<Long> bomIdSet, Long replacePlanId,
			boolean isAdd) {
		// A null or empty id set leaves the filter null, which means no BOM restriction rather
		// than "match nothing".
		QFilter qFilter = null;
		if (bomIdSet != null && !bomIdSet.isEmpty()) {
			qFilter = new QFilter("id", "in", bomIdSet);
		}
		return getEffectBomEntryIdSetByFilter(bizOrg, qFilter, replacePlanId, isAdd);
	}

	public Map<String, Set<Long>> getEffectBomEntryIdSetByFilter(Long bizOrg, QFilter queryFilter, Long replacePlanId,
			boolean isAdd) {
		// The plan comes from the cache, and its main-material entries drive both the material
		// filter and the later matching.
		DynamicObject replacePlan = getReplacePlan(replacePlanId);
		DynamicObjectCollection coll = getReplacePlanMMEntry(replacePlan);
		// Can throw KDBizException when the plan has usable main-material entries but none of them
		// is flagged isreplace; an empty entry collection returns an empty set instead and ends
		// the method at the next check.
		Set<Long> materialIdSet = getReplacePlanMaterialIdSet(coll);
		if (materialIdSet.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-getEffectBomEntryIdSet:materialIdSet is null return");
			return Collections.emptyMap();
		}
		// 全量，没有bomid亦可以
		QFilter qFilter = null;
		// Add mode looks for entries carrying the plan's materials that are not yet tied to any
		// plan. Edit mode looks for entries already tied to this plan, and its filter does not use
		// materialIdSet.
		if (isAdd) {
			qFilter = getAddDataQFilter(bizOrg, materialIdSet, replacePlan);
		} else {
			qFilter = getEditDataQFilter(bizOrg, materialIdSet, replacePlan);
		}
		// The value returned by and() is not kept, so the call is expected to extend qFilter
		// itself; the same pattern is used for the configuration filter below.
		if (queryFilter != null) {
			qFilter.and(queryFilter);
		}

		// bom扩展条件
		DynamicObject bomRepConfig = getBomRepConfig();
		// Null when the configuration holds no saved filter rule, in which case no condition is
		// added.
		QFilter extFilter = getBomExtFilter(bomRepConfig);
		if (extFilter != null) {
			qFilter.and(extFilter);
		}

		logger.info("mmc-ReplacePlanBusiness-getEffectBomEntryIdSet:qFilter=" + qFilter.toString());
		// One JSON object per BOM entry row, sorted by BOM id and then entry sequence.
		JSONArray bomDatas = getBomData(qFilter);
		if (bomDatas.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-getEffectBomEntryIdSet:bomDatas.isEmpty() return ");
			return Collections.emptyMap();
		}

		// Only add mode needs the ratio-based grouping; edit mode keeps the group numbers already
		// stored on the entries.
		if (isAdd) {
			// 以第1个主物料的BOM分录为基准，按替代方案主物料分组匹配
			return genMatchBomEntryDataList(bomDatas, coll, true, getReplacePlanRMEntry(replacePlan));
		} else {
			// Rows with a blank stored group number receive a newly generated one here.
			return getBomEntryIdFromJsonArray(bomDatas);
		}
	}

	/**
	 * Besides the plan's materials, entries must belong to an enabled BOM of the organisation,
	 * must not have expired, must have no plan yet (id 0) and must not be jump-level. Numerator
	 * and denominator must be positive because checkIsMatch divides by products of them.
	 */
	private QFilter getAddDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan) {
		QFilter qFilter = new QFilter("entry.entrymaterialid", "in", materialIdSet);
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("entry.entryinvaliddate", ">", new Date()));
		qFilter.and(new QFilter("entry.entryreplaceplan", "=", 0L));
		qFilter.and(new QFilter("entry.entryisjumplevel", "=", false));
		qFilter.and(new QFilter("entry.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("entry.entryqtydenominator", ">", BigDecimal.ZERO));
		return qFilter;
	}

	/**
	 * Same validity conditions as add mode, but keyed on the entries that already carry this
	 * plan's id.
	 */
	private QFilter getEditDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan) {
		QFilter qFilter = new QFilter("entry.entryreplaceplan", "=", replacePlan.getPkValue());
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("entry.entryinvaliddate", ">", new Date()));
		qFilter.and(new QFilter("entry.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("entry.entryqtydenominator", ">", BigDecimal.ZERO));
		return qFilter;
	}

	/**
	 * Groups entry ids by group number. Two rows stored with the same number share one set. Every
	 * row whose stored number is blank gets its own new number, because genReplaceGroupNo draws a
	 * fresh id on each call.
	 */
	private Map<String, Set<Long>> getBomEntryIdFromJsonArray(JSONArray bomDatas) {
		if (bomDatas == null || bomDatas.isEmpty()) {
			return Collections.emptyMap();
		}

		int size = bomDatas.size();
		Map<String, Set<Long>> matchBomEntryDataMap = new HashMap<>(16);
		Map<Long, String> cacheReplaceGroupMap = new HashMap<>(16);
		for (int i = 0; i < size; i++) {
			JSONObject bomData = bomDatas.getJSONObject(i);
			Long bomentryId = bomData.getLong("entryid");
			// Resolving the number also writes it back into bomData, so the JSON row and the map
			// key stay consistent.
			String replaceGroupNo = getExistsBomReplaceGroupno(bomData, cacheReplaceGroupMap);
			Set<Long> bomEntryIdSet = matchBomEntryDataMap.get(replaceGroupNo);
			if (bomEntryIdSet == null) {
				bomEntryIdSet = new HashSet<>(16);
			}
			bomEntryIdSet.add(bomentryId);
			matchBomEntryDataMap.put(replaceGroupNo, bomEntryIdSet);
		}
		return matchBomEntryDataMap;
	}

	/**
	 * Keeps a stored group number when present and otherwise generates one from the row's
	 * sequence.
	 */
	private String getExistsBomReplaceGroupno(JSONObject bomData, Map<Long, String> cacheReplaceGroupMap) {
		String replaceGroupNo = bomData.getString("entryreplacegroup");
		Long bomId = bomData.getLong("id");
		if (StringUtils.isEmpty(replaceGroupNo)) {
			replaceGroupNo = genReplaceGroupNo(bomData);
		}
		cacheReplaceGroupMap.put(bomId, replaceGroupNo);
		// Stored back on the row so that later readers of the same JSON object see the resolved
		// number.
		bomData.put("entryreplacegroup", replaceGroupNo);
		return replaceGroupNo;
	}

	/**
	 * Collects the entry ids of a matched group; a repeated id is kept once.
	 */
	private Set<Long> getBomEntryIdFromList(List<JSONObject> bomDataList) {
		if (bomDataList == null || bomDataList.isEmpty()) {
			return Collections.emptySet();
		}

		int size = bomDataList.size();
		Set<Long> bomEntryIdSet = new HashSet<>(size);
		for (int i = 0; i < size; i++) {
			JSONObject bomData = bomDataList.get(i);
			bomEntryIdSet.add(bomData.getLong("entryid"));
		}
		return bomEntryIdSet;
	}

	/**
	 * 获取替代计划MM分录
	 * 
	 * @return
	 */
	private DynamicObjectCollection getReplacePlanMMEntry(DynamicObject replacePlan) {
		// Main-material entries of the plan; each carries material, bomversion, auxpty, mole, deno
		// and isreplace.
		return replacePlan.getDynamicObjectCollection("mainmaterentry");
	}

	/**
	 * 获取替代计划RM分录
	 * 
	 * @return
	 */
	private DynamicObjectCollection getReplacePlanRMEntry(DynamicObject replacePlan) {
		// Replacement-material entries; only their count is used here, to decide whether
		// optimisable BOMs are skipped.
		return replacePlan.getDynamicObjectCollection("repmaterentry");
	}

	/**
	 * 获取替代计划的物料ID集合
	 * 
	 * @param coll
	 * @return
	 */
	private Set<Long> getReplacePlanMaterialIdSet(DynamicObjectCollection coll) {
		// Returns the master ids of the plan's main materials; entries without a material or
		// master are ignored.
		Set<Long> materialIdSet = new HashSet<>(16);
		if (coll == null || coll.isEmpty()) {
			return materialIdSet;
		}

		boolean hasReplace = false;
		for (DynamicObject entry : coll) {
			DynamicObject materialMft = entry.getDynamicObject("material");
			// The isreplace flag is only counted for entries that also have a usable material, so
			// a flagged entry without material does not satisfy the check below.
			if (materialMft != null && materialMft.getDynamicObject("masterid") != null) {
				materialIdSet.add((Long) materialMft.getDynamicObject("masterid").getPkValue());
				if (entry.getBoolean("isreplace")) {
					hasReplace = true;
				}
			}
		}

		// At least one usable main-material entry must be flagged isreplace, otherwise the whole
		// operation stops with a business error.
		if (!hasReplace) {
			String errorStr = ResManager.loadKDString("您选择的替代方案中，主物料分录未勾选“替代主料”。",
					"ReplacePlanBusiness_02", "bd-mpdm-business", new Object[0]);
			throw new KDBizException(errorStr);
		}
		return materialIdSet;
	}

	/**
	 * 获取替代计划的主物料字典,Key：物料ID _版本ID_ 辅助属性ID
	 * 
	 * @param coll
	 * @param bomRepConfig
	 * @return
	 */
	private Map<String, DynamicObject> getReplacePlanMainMaterialKeys(DynamicObjectCollection coll,
			DynamicObject bomRepConfig) {
		// Maps each usable plan entry to its material/version/aux key. If two entries share a key,
		// the later one wins.
		Map<String, DynamicObject> mmKeyMap = new HashMap<>(16);
		for (DynamicObject entry : coll) {
			DynamicObject materialMft = entry.getDynamicObject("material");
			if (materialMft != null && materialMft.getDynamicObject("masterid") != null) {
				mmKeyMap.put(genReplacePlanKeys(entry, bomRepConfig), entry);
			}
		}
		return mmKeyMap;
	}

	/**
	 * 生成替代计划的key，Key：物料ID _版本ID_ 辅助属性ID
	 * 
	 * @param entry
	 * @param bomRepConfig
	 * @return
	 */
	private String genReplacePlanKeys(DynamicObject entry, DynamicObject bomRepConfig) {
		// The key must be built exactly like genKeysByBomEntry, because the two strings are
		// compared. It uses the material's master id, which is matched against the BOM entry's
		// material id.
		StringBuilder sb = new StringBuilder();
		DynamicObject materialMft = entry.getDynamicObject("material");
		sb.append(materialMft.getDynamicObject("masterid").getPkValue());
		sb.append("_");
		// Version and aux property take part in the key only when the configuration enables them;
		// otherwise "0" stands in. Example: master 1001, version 55, entryver on, auxproperties
		// off gives "1001_55_0".
		if (bomRepConfig.getBoolean("entryver")) {
			DynamicObject bomVersion = entry.getDynamicObject("bomversion");
			sb.append(bomVersion == null ? "0" : bomVersion.getPkValue());
		} else {
			sb.append("0");
		}
		sb.append("_");
		if (bomRepConfig.getBoolean("auxproperties")) {
			DynamicObject auxpty = entry.getDynamicObject("auxpty");
			sb.append(auxpty == null ? "0" : auxpty.getPkValue());
		} else {
			sb.append("0");
		}
		return sb.toString();
	}

	private DynamicObject getFirstReplacePlanMM(DynamicObjectCollection coll) {
		// Returns the first usable entry flagged isreplace. If none is flagged, it returns the
		// last usable entry, and if there are no usable entries it returns null.
		DynamicObject firstEntry = null;

		for (DynamicObject entry : coll) {
			DynamicObject materialMft = entry.getDynamicObject("material");
			if (materialMft != null && materialMft.getDynamicObject("masterid") != null) {
				if (entry.getBoolean("isreplace")) {
					return entry;
				}
				firstEntry = entry;
			}
		}
		return firstEntry;
	}

	/**
	 * 遍历第1个主物料的BOM是否全部满足替代方案 结果Map中Key为生成的替代行号，Value为满足替代方案的BOM分录id集合
	 * 
	 * @param bomDatas
	 * @param coll
	 * @param isMul
	 * @param rmColl
	 * @return
	 */
	private Map<String, Set<Long>> genMatchBomEntryDataList(JSONArray bomDatas, DynamicObjectCollection coll,
			boolean isMul, DynamicObjectCollection rmColl) {
		// Each BOM entry whose key equals the anchor plan entry's key starts a candidate group.
		// Other entries of the same BOM join that group when their key is in the plan, not already
		// in the group, and, if numrate is on, when their quantity ratio equals the anchor's. Only
		// groups covering every plan key are returned.
		DynamicObject bomRepConfig = getBomRepConfig();
		int size = bomDatas.size();
		Map<String, DynamicObject> replacePlanMMEntryMap = getReplacePlanMainMaterialKeys(coll, bomRepConfig);
		DynamicObject firstReplacePlanMMEntry = getFirstReplacePlanMM(coll);
		// The anchor key selects the rows that can start a group; a BOM without such a row cannot
		// produce any group.
		String firstReplacePlanMMKeys = genReplacePlanKeys(firstReplacePlanMMEntry, bomRepConfig);
		List<JSONObject> firstBomDataList = getFirstBomDataList(bomDatas, bomRepConfig, firstReplacePlanMMKeys);

		// 用第1个主物料生成的筛选条件，如果没有数据就返回空
		if (firstBomDataList == null || firstBomDataList.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-genMatchBomEntryDataList:firstBomDataList is null,return null");
			return Collections.emptyMap();
		}

		logger.info("mmc-ReplacePlanBusiness-genMatchBomEntryDataList:firstBomDataList.size=" + firstBomDataList.size());
		// Covers every BOM that appears in the rows, not only those with an anchor row.
		Set<Long> bomIdSet = getAllBomIdSet(bomDatas);
		// 针对这些BOM的计算优化
		Set<Long> optBomIdSet = getOptBomIdSet(bomIdSet);
		// 主物料多于1条且存在优化BOM时，剔除优化BOM
		if (replacePlanMMEntryMap != null && replacePlanMMEntryMap.size() > 1 && !optBomIdSet.isEmpty()) {
			bomIdSet.removeAll(optBomIdSet);
		}

		// Shared across all anchors, so an entry placed in one group is never offered to another
		// group, even one started by a later anchor in the same BOM.
		Set<Long> executeBomEntryIdSet = new HashSet<>(64);
		Map<String, List<JSONObject>> ppBomMap = new HashMap<>(64);
		Long firstBomId;
		for (JSONObject firstBomData : firstBomDataList) {
			// Each anchor gets its own group number and its own ratio. If a BOM holds the anchor
			// material twice, it can form two groups, and the second group can only use entries
			// the first did not claim.
			firstBomId = firstBomData.getLong("id");
			// 第1个物料的BOM初始替代行号
			// 1个替代行号表一个满足替代方案的BOM分录集合
			BigDecimal firstRate = getFirstRate(firstBomData, firstReplacePlanMMEntry);
			String replaceGroupNo = genReplaceGroupNo(firstBomData);
			logger.info("mmc-ReplacePlanBusiness-genMatchBomEntryDataList:loop firstBomDataList,firstBomId=" + firstBomId
					+ ",replaceGroupNo=" + replaceGroupNo + ",firstRate=" + firstRate + "," + getBomTag(firstBomData));
			if (!bomIdSet.contains(firstBomId)) {
				logger.info("mmc-ReplacePlanBusiness-genMatchBomEntryDataList:loop firstBomDataList,is opt bom continue");
				continue;
			}

			// Optimisable BOMs are also skipped when the plan has more than one
			// replacement-material entry, even when they survived the filtering above.
			if (rmColl.size() > 1 && !optBomIdSet.isEmpty() && optBomIdSet.contains(firstBomId)) {
				logger.info(
						"mmc-ReplacePlanBusiness-genMatchBomEntryDataList:loop firstBomDataList,is opt bom,rm.size > 1, continue");
				continue;
			}

			// Rows of the same BOM are checked in sequence order, so entries before the anchor can
			// join too. The anchor row itself always passes through the isFirst check.
			for (int i = 0; i < size; i++) {
				JSONObject bomData = bomDatas.getJSONObject(i);
				Long bomId = bomData.getLong("id");
				// 只处理与第1个主物料BOM分录同一BOM的数据
				if (bomId.equals(firstBomId)) {
					Long bomEntryId = bomData.getLong("entryid");
					if (executeBomEntryIdSet.contains(bomEntryId)) {
						continue;
					}
					// A new list is only stored in ppBomMap after its first successful match, so
					// anchors whose rows all fail leave no empty group behind.
					List<JSONObject> groupList = ppBomMap.get(replaceGroupNo);
					if (groupList == null) {
						groupList = new ArrayList<>(16);
					}
					Map<String, Object> matchMap = checkIsMatch(bomData, bomRepConfig, firstReplacePlanMMEntry,
							replacePlanMMEntryMap, firstRate, groupList);
					boolean isFullPP = (boolean) matchMap.get("result");
					String matchResult = (String) matchMap.get("msg");
					if (isFullPP) {
						executeBomEntryIdSet.add(bomEntryId);
						groupList.add(bomData);
						// 记录该分录所属的替代行号
						bomData.put("entryreplacegroup", replaceGroupNo);
						ppBomMap.put(replaceGroupNo, groupList);
					} else {
						logger.info("mmc-ReplacePlanBusiness-isFullPP = false,matchResult=" + matchResult + ","
								+ getBomTag(bomData));
					}
				}
			}
		}

		// Empty when no anchor row matched anything, including when every anchor's BOM was skipped
		// as optimisable.
		if (ppBomMap.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-ppBomMap is null,return null");
			// 没有找到任何符合的BOM，直接返回空的map
			return Collections.emptyMap();
		}

		// 非多组模式下，所有BOM分录都必须匹配上，否则当前替代方案不满足条件
		if (!isMul && executeBomEntryIdSet.size() != size) {
			logger.info("mmc-ReplacePlanBusiness-executeBomEntryIdSet.size <> bomentryIdSet.size,return null");
			return Collections.emptyMap();
		}

		Map<String, Set<Long>> matchBomEntryDataMap = new HashMap<>(16);
		// A group is kept only if its keys cover all plan keys. For example, plan keys {A_0_0,
		// B_0_0} and a group holding only A_0_0 is dropped.
		Set<String> replacePlanMMKeys = replacePlanMMEntryMap.keySet();
		for (Entry<String, List<JSONObject>> entrys : ppBomMap.entrySet()) {
			List<JSONObject> groupList = entrys.getValue();
			// 这里还要判断所有的组合主物料是否全部满足，
			Set<String> groupMMKeys = getGroupListKeySet(groupList, bomRepConfig);
			if (!isFullMatch(groupMMKeys, replacePlanMMKeys)) {
				continue;
			}
			matchBomEntryDataMap.put(entrys.getKey(), getBomEntryIdFromList(groupList));
		}
		return matchBomEntryDataMap;
	}

	private boolean isFullMatch(Set<String> setA, Set<String> setB) {
		// True when setA contains every element of setB; extra elements in setA do not matter, and
		// an empty setB always gives true.
		HashSet<String> resSet = new HashSet<>(16);
		resSet.addAll(setA);
		// resSet的大小能与B相等就可以了。
		resSet.retainAll(setB);
		return resSet.size() == setB.size();
	}

	private String genReplaceGroupNo(JSONObject bomData) {
		// Builds a new distributed long id plus "_" plus the entry sequence, so each call yields a
		// distinct number even for the same row.
		int seq = bomData.getInteger("seq");
		return ORM.create().genLongId("mpdm_replaceplan") + "_" + seq;
	}

	private String genKeysByBomEntry(JSONObject bomData, DynamicObject bomRepConfig) {
		// The BOM-side counterpart of genReplacePlanKeys. A null version or aux id becomes "0", so
		// it matches a plan entry with no version or aux set.
		Long materialId = bomData.getLong("entrymaterialid");
		Long bomVersionId = bomData.getLong("entryversion");
		Long bomAuxId = bomData.getLong("entryauxproperty");

		StringBuilder sb = new StringBuilder();
		sb.append(materialId);
		sb.append("_");
		if (bomRepConfig.getBoolean("entryver")) {
			sb.append(bomVersionId == null ? "0" : bomVersionId);
		} else {
			sb.append("0");
		}
		sb.append("_");
		if (bomRepConfig.getBoolean("auxproperties")) {
			sb.append(bomAuxId == null ? "0" : bomAuxId);
		} else {
			sb.append("0");
		}
		return sb.toString();
	}

	private List<JSONObject> getFirstBomDataList(JSONArray bomDatas, DynamicObject bomRepConfig,
			String firstReplacePlanMMKeys) {
		// Keeps the rows whose key equals the anchor plan entry's key, in their query order.
		List<JSONObject> list = new ArrayList<>(16);
		for (int i = 0; i < bomDatas.size(); i++) {
			JSONObject bomData = bomDatas.getJSONObject(i);
			String bomMaterialKeys = genKeysByBomEntry(bomData, bomRepConfig);
			if (firstReplacePlanMMKeys.equals(bomMaterialKeys)) {
				list.add(bomData);
			}
		}
		return list;
	}

	private Set<Long> getAllBomIdSet(JSONArray bomDatas) {
		// Collects the distinct BOM ids among the rows.
		Set<Long> bomIdSet = new HashSet<>(16);
		for (int i = 0; i < bomDatas.size(); i++) {
			JSONObject bomData = bomDatas.getJSONObject(i);
			bomIdSet.add(bomData.getLong("id"));
		}
		return bomIdSet;
	}

	// 检查是否满足
	// 方法：判定是否重复、主物料是否在替代计划中出现，再按需校验数量比例
	private Map<String, Object> checkIsMatch(JSONObject bomData, DynamicObject bomRepConfig,
			DynamicObject firstReplacePlanMMEntry, Map<String, DynamicObject> replacePlanMMEntryMap,
			BigDecimal firstRate, List<JSONObject> groupList) {
		// The checks run in a fixed order: duplicate key in the group, key absent from the plan,
		// anchor entry, ratio check switched off, and only then the ratio comparison. The map
		// carries "result" and "msg", which the caller reads.
		BigDecimal fz = bomData.getBigDecimal("entryqtynumerator");
		BigDecimal fm = bomData.getBigDecimal("entryqtydenominator");
		String bomMaterialKeys = genKeysByBomEntry(bomData, bomRepConfig);
		Set<String> existKeys = getGroupListKeySet(groupList, bomRepConfig);
		// 分组中已存在相同主物料则不满足
		if (existKeys.contains(bomMaterialKeys)) {
			return genMatchResultMap(false, " existKeys is contains bomMaterialKeys ");
		}

		DynamicObject replacePlanMMEntry = replacePlanMMEntryMap.get(bomMaterialKeys);
		// 如果不在计划中，直接跳过。
		if (replacePlanMMEntry == null) {
			return genMatchResultMap(false, " replacePlanMMEntry is null ");
		}

		// 如果是首行，则为满足
		if (isFirst(firstReplacePlanMMEntry, replacePlanMMEntry)) {
			return genMatchResultMap(true, "is first MM,full match");
		}

		// 不校验数量比例时即为满足
		if (!bomRepConfig.getBoolean("numrate")) {
			return genMatchResultMap(true, "bomRepConfg numrate is false,full match");
		}

		BigDecimal currentReplacePlanFz = replacePlanMMEntry.getBigDecimal("mole");
		BigDecimal currentReplacePlanFm = replacePlanMMEntry.getBigDecimal("deno");
		// The entry's ratio relative to its plan entry is fz*deno/(fm*mole), with 20 decimal
		// places and rounding mode 4 (half up, as in getFirstRate). Example: anchor BOM 2/1 with
		// plan 1/1 gives a rate of 2, and an entry with BOM 4/1 and plan 2/1 gives 4*1/(1*2)=2, so
		// it matches.
		BigDecimal tmpPercent = fz.multiply(currentReplacePlanFm).divide((fm.multiply(currentReplacePlanFz)),
				20, 4);
		// compareTo ignores scale, and both sides use the same scale and rounding, so equal ratios
		// compare exactly.
		if (tmpPercent.compareTo(firstRate) == 0) {
			return genMatchResultMap(true, "full match");
		}
		return genMatchResultMap(false, "tmpPercent <> firstRate ,tmpPercent=" + tmpPercent);
	}

	private Map<String, Object> genMatchResultMap(boolean result, String msg) {
		// Keys "result" and "msg" are read by genMatchBomEntryDataList.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("result", result);
		resultMap.put("msg", msg);
		return resultMap;
	}

	private Set<String> getGroupListKeySet(List<JSONObject> groupList, DynamicObject bomRepConfig) {
		// Keys of the entries already in a group, rebuilt on every call from the group's current
		// contents.
		Set<String> keyMaterialSet = new HashSet<>(16);
		for (JSONObject bomData : groupList) {
			keyMaterialSet.add(genKeysByBomEntry(bomData, bomRepConfig));
		}
		return keyMaterialSet;
	}

	// 第1个替代计划的比例
	private BigDecimal getFirstRate(JSONObject firstBomData, DynamicObject firstReplacePlanMMEntry) {
		// The reference rate is the BOM numerator/denominator divided by the plan's mole/deno.
		// Example: BOM 3/2 with plan 1/2 gives (3*2)/(2*1) = 3.
		BigDecimal firstFz = firstBomData.getBigDecimal("entryqtynumerator");
		BigDecimal firstFm = firstBomData.getBigDecimal("entryqtydenominator");
		BigDecimal firstReplacePlanFz = firstReplacePlanMMEntry.getBigDecimal("mole");
		BigDecimal firstReplacePlanFm = firstReplacePlanMMEntry.getBigDecimal("deno");
		return firstFz.multiply(firstReplacePlanFm).divide((firstFm.multiply(firstReplacePlanFz)), 20, RoundingMode.HALF_UP);
	}

	private boolean isFirst(DynamicObject firstReplacePlanMMEntry, DynamicObject replacePlanMMEntry) {
		// Compares primary keys of the two plan entries.
		return firstReplacePlanMMEntry.getPkValue().equals(replacePlanMMEntry.getPkValue());
	}

	private JSONArray getBomData(QFilter qfilter) {
		// The DataSet is sorted by BOM id and entry sequence; the matching loops rely on that
		// order when scanning rows.
		try (DataSet ds = QueryServiceHelper.queryDataSet(logger.getClass().getName() + "_getBomData", "pdm_mftbom",
				getBomSelectProperties(), new QFilter[] { qfilter }, "id,entry.seq")) {
			return parseToJSONArray(ds);
		}
	}

	/**
	 * DataSet将对象转化为JSONArray
	 * 
	 * @param dateSet
	 * @return JSONArray
	 */
	public static JSONArray parseToJSONArray(DataSet dateSet) {
		// Copies each row into a JSONObject keyed by the select aliases. A null DataSet gives an
		// empty array, and the DataSet is closed in finally whether or not reading fails.
		JSONArray retArray = new JSONArray();
		try {
			if (dateSet == null)
				return retArray;
			String[] fieldNames = dateSet.getRowMeta().getFieldNames();
			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				JSONObject obj = new JSONObject();
				for (int i = 0; i < fieldNames.length; i++) {
					String key = fieldNames[i];
					Object value = row.get(key);
					obj.put(key, value);
				}
				// A row only yields an empty object when the row meta has no fields; such objects
				// are not added.
				if (!obj.isEmpty())
					retArray.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dateSet != null)
				dateSet.close();
		}
		return retArray;
	}

	private String getBomSelectProperties() {
		// The aliases give flat keys (entryid, seq, entrymaterialid and so on) that every JSON
		// reader in this class uses. The id and number columns come from the BOM head, the rest
		// from its entries.
		StringBuilder sb = new StringBuilder();
		// BOM
		sb.append("").append("id").append(" as ").append("id");
		sb.append(",").append("number").append(" as ").append("number");
		// BOM分录
		sb.append(",entry.").append("id").append(" as ").append("entryid");
		sb.append(",entry.").append("seq").append(" as ").append("seq");
		sb.append(",entry.").append("entrymaterialid").append(" as ").append("entrymaterialid");
		sb.append(",entry.").append("entryversion").append(" as ").append("entryversion");
		sb.append(",entry.").append("entryqtynumerator").append(" as ").append("entryqtynumerator");
		sb.append(",entry.").append("entryqtydenominator").append(" as ").append("entryqtydenominator");
		sb.append(",entry.").append("entryvaliddate").append(" as ").append("entryvaliddate");
		sb.append(",entry.").append("entryinvaliddate").append(" as ").append("entryinvaliddate");
		sb.append(",entry.").append("entryauxproperty").append(" as ").append("entryauxproperty");
		sb.append(",entry.").append("entryisreplace").append(" as ").append("entryisreplace");
		sb.append(",entry.").append("entryreplaceplan").append(" as ").append("entryreplaceplan");
		sb.append(",entry.").append("entryreplacegroup").append(" as ").append("entryreplacegroup");
		sb.append(",entry.").append("entryisreplaceplanmm").append(" as ").append("entryisreplaceplanmm");
		sb.append(",entry.").append("reppriority").append(" as ").append("reppriority");
		return sb.toString();
	}

	/**
	 * 获取替代计划单信息
	 * 
	 * @param replacePlanId
	 * @return
	 */
	private DynamicObject getReplacePlan(Long replacePlanId) {
		// Reads the plan through the cache, so it reflects the cached version of the plan.
		QFilter qfilter = new QFilter("id", "=", replacePlanId);
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceplan", new QFilter[] { qfilter });

	}

	/**
	 * 获取BOM替代范围基础配置基础资料
	 * 
	 * @return
	 */
	private DynamicObject getBomRepConfig() {
		// There is a single configuration record with a fixed id. entryver and auxproperties shape
		// the material keys, numrate switches the ratio check, and filterrulevalue_tag holds an
		// optional saved BOM filter.
		String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate,filterrulevalue_tag";
		QFilter qfilter = new QFilter("id", "=", ReplacePlanConsts.BOMREPCONFIGID);
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig", selectProperties,
				new QFilter[] { qfilter });
	}

	/**
	 * 获取bom筛选条件
	 * 
	 * @return
	 */
	private QFilter getBomExtFilter(DynamicObject bomRepConfig) {
		String filterrulevalue = bomRepConfig.getString("filterrulevalue_tag");
		// The saved rule is a serialized FilterCondition. FilterBuilder turns it into a QFilter
		// against the pdm_mftbom metadata, with a UserService set on the builder.
		if (null != filterrulevalue && !"".equals(filterrulevalue)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pdm_mftbom");
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterrulevalue,
					FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);
			return fb.getQFilter();
		}
		return null;
	}

	/**
	 * 插入替代BOM执行日志(多条)
	 * 
	 * @param replacePlanId
	 * @param bomentryIdMap
	 * @param orgId
	 * @param opKey
	 * @return
	 */
	public Long insertExecLogByOne(Long replacePlanId, Map<String, Set<Long>> bomentryIdMap, Long orgId,
			String opKey) {
		// Every entry id in every group is logged with the same plan id. If an entry id appears
		// under two group numbers, the later map entry decides its group.
		Set<Long> allBomEntryIdSet = new HashSet<>(64);
		Map<Long, String> bomEntryIdRepMap = new HashMap<>(64);
		Map<Long, Long> replacePlanMap = new HashMap<>(64);
		for (Entry<String, Set<Long>> bomEntrys : bomentryIdMap.entrySet()) {
			Set<Long> entryIdSet = bomEntrys.getValue();
			if (entryIdSet == null || entryIdSet.isEmpty()) {
				continue;
			}
			allBomEntryIdSet.addAll(entryIdSet);
			for (Long entryId : entryIdSet) {
				bomEntryIdRepMap.put(entryId, bomEntrys.getKey());
				replacePlanMap.put(entryId, replacePlanId);
			}
		}

		return insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, opKey);
	}

	/**
	 * 创建执行日志表头信息
	 * 
	 * @param orgId
	 * @return
	 */
	public DynamicObject addLogHead(Long orgId) {
		// The new head starts with runstatus B and progress 0. billno stays empty until
		// genLogBillNo runs at the end of addLogEntry.
		DynamicObject head = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan_log");
		head.set("org", orgId);
		head.set("billno", "");
		head.set("billstatus", "A");
		head.set("creator", RequestContext.get().getCurrUserId());
		head.set("createtime", new Date());
		head.set("runstatus", "B");
		head.set("calculatepro", BigDecimal.ZERO);
		return head;
	}

	/**
	 * 获取可做计算优化的BOM ID集合（按选项控制、配置类型、物料配置属性筛选）
	 * 
	 * @param bomIdSet
	 * @return
	 */
	public Set<Long> getOptBomIdSet(Set<Long> bomIdSet) {
		// Returns the subset of the given BOMs whose optioncontrol and type.configtype are "A" and
		// whose material configproperties is "3".
		Set<Long> optBomIdSet = new HashSet<>(16);
		QFilter qfilter = new QFilter("id", "in", bomIdSet);
		qfilter.and(new QFilter("optioncontrol", "=", "A"));
		qfilter.and(new QFilter("type.configtype", "=", "A"));
		qfilter.and(new QFilter("materialid.configproperties", "=", "3"));
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "id", new QFilter[] { qfilter });
		for (DynamicObject bom : coll) {
			optBomIdSet.add(bom.getLong("id"));
		}
		return optBomIdSet;
	}

	/**
	 * 组装日志分录
	 * 
	 * @param head
	 * @param allBomEntryIdSet
	 * @param replacePlanMap
	 * @param bomEntryIdRepMap
	 * @param orgId
	 * @param opKey
	 */
	public void addLogEntry(DynamicObject head, Set<Long> allBomEntryIdSet, Map<Long, Long> replacePlanMap,
			Map<Long, String> bomEntryIdRepMap, Long orgId, String opKey) {
		// Entries are built from a fresh query, so their order is the BOM id/sequence order and
		// not the order of the input set. Each one starts with status A and a seq numbered from 1.
		DynamicObjectCollection coll = head.getDynamicObjectCollection("entryentity");
		QFilter qFilter = new QFilter("entry.id", "in", allBomEntryIdSet);
		JSONArray bomDatas = getBomData(qFilter);
		int size = bomDatas.size();
		JSONObject bomData = null;
		for (int i = 0; i < size; i++) {
			bomData = bomDatas.getJSONObject(i);
			Long bomEntryId = bomData.getLong("entryid");
			DynamicObject entry = coll.addNew();
			entry.set("seq", i + 1);
			// If an entry id is missing from the maps, plan and group are set to null.
			entry.set("replaceplan", replacePlanMap.get(bomEntryId));
			entry.set("updatetype", getUpdateType(opKey));
			entry.set("bomid", bomData.getLong("id"));
			entry.set("bomentryid", bomEntryId);
			entry.set("bomnumber", bomData.getString("number"));
			entry.set("bomentryseq", bomData.getInteger("seq"));
			entry.set("entrymaterialid", bomData.getLong("entrymaterialid"));
			entry.set("begindate", null);
			entry.set("enddate", null);
			entry.set("exectimelong", BigDecimal.ZERO);
			entry.set("entryexecstatus", "A");
			entry.set("detiallog", "");
			entry.set("replacegroup", bomEntryIdRepMap.get(bomEntryId));
		}
		// The head's updatemode uses the same opKey mapping as each entry's updatetype.
		head.set("updatemode", getUpdateType(opKey));
		// The number is generated last, so the code rule receives the fully built head.
		genLogBillNo(head, orgId);
	}

	/**
	 * 保存日志表
	 * 
	 * @param head
	 * @return
	 */
	public Long saveLog(DynamicObject head) {
		// Saves through the bill's save operation, using the options from getOperateOption.
		List<DynamicObject> saveList = new ArrayList<>(16);
		saveList.add(head);

		// 调用执行日志单据的保存操作执行保存
		OperateOption option = getOperateOption();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mpdm_replaceplan_log",
				saveList.toArray(new DynamicObject[saveList.size()]), option);

		// Only a non-empty error text aborts; otherwise the first successful primary key is
		// returned as the log id.
		if (saveResult.getAllErrorOrValidateInfo() != null) {
			String errorString = getErrorMsg(saveResult);
			if (!StringUtils.isEmpty(errorString)) {
				String errorStr = String.format(ResManager.loadKDString("保存执行日志结果时发生错误：%1$s。",
						"ReplacePlanBusiness_01", "bd-mpdm-business", new Object[0]), errorString);
				throw new KDBizException(errorStr);
			}
		}

		List<Object> successDataList = saveResult.getSuccessPkIds();
		return (Long) successDataList.get(0);
	}

	/**
	 * 批量操作（多条）插入替代BOM执行日志
	 * 
	 * @param bomReplaceMap
	 * @param bomentryIdMap
	 * @param orgId
	 * @param opKey
	 * @return 执行日志的主键值
	 */
	public Long insertExecLogByBatch(Map<String, Long> bomReplaceMap, Map<String, Set<Long>> bomentryIdMap, Long orgId,
			String opKey) {
		// 组装日志表
		Set<Long> allBomEntryIdSet = new HashSet<>(64);
		// Each group key looks up its own plan id in bomReplaceMap, unlike insertExecLogByOne,
		// which uses one plan for all groups.
		Map<Long, String> bomEntryIdRepMap = new HashMap<>(64);
		Map<Long, Long> replacePlanMap = new HashMap<>(64);
		for (Entry<String, Set<Long>> bomEntrys : bomentryIdMap.entrySet()) {
			Set<Long> entryIdSet = bomEntrys.getValue();
			if (entryIdSet == null || entryIdSet.isEmpty()) {
				continue;
			}
			allBomEntryIdSet.addAll(entryIdSet);
			for (Long entryId : entryIdSet) {
				bomEntryIdRepMap.put(entryId, bomEntrys.getKey());
				replacePlanMap.put(entryId, bomReplaceMap.get(bomEntrys.getKey()));
			}
		}

		// 如果是取消替代，则需要将原本的替代计划查询后填充
		if ("btn_delreplace".equals(opKey)) {
			// This replaces the whole map, so plan ids come from the entries' stored
			// entryreplaceplan, and entries not found by the query get no plan.
			replacePlanMap = queryBomEntryReplacePlan(allBomEntryIdSet);
		}

		return insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, opKey);
	}

	public Map<Long, Long> queryBomEntryReplacePlan(Set<Long> allBomEntryIdSet) {
		// Reads the plan currently stored on each BOM entry from the entry-level entity.
		Map<Long, Long> replacePlanMap = new HashMap<>(64);
		String selectFields = "entryid,entryreplaceplan";
		QFilter qfilter = new QFilter("entryid", "in", allBomEntryIdSet);
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry", selectFields,
				new QFilter[] { qfilter }, "");
		for (DynamicObject dy : coll) {
			replacePlanMap.put(dy.getLong("entryid"), dy.getLong("entryreplaceplan"));
		}
		return replacePlanMap;
	}

	public Long insertExecLog(Set<Long> allBomEntryIdSet, Long orgId, Map<Long, Long> replacePlanMap,
			Map<Long, String> bomEntryIdRepMap, String opKey) {
		// 组装日志表头
		DynamicObject head = addLogHead(orgId);
		// 组装日志分录
		addLogEntry(head, allBomEntryIdSet, replacePlanMap, bomEntryIdRepMap, orgId, opKey);
		// 保存日志，返回主键
		return saveLog(head);
	}

	/**
	 * 获取操作结果错误消息
	 * 
	 * @param operationResult
	 * @return
	 */
	private String getErrorMsg(OperationResult operationResult) {
		// Builds the error text from the first source that yields anything: validator errors
		// prefixed by their validator key, then all error info, then the message of a failed
		// result, then the interaction context's simple message, and finally the whole result's
		// toString when it failed.
		StringBuilder errMsg = new StringBuilder();

		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : validateErrors) {
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			String validatorKey = validateResult.getValidatorKey();
			allErrorInfo.forEach(operateErrorInfo -> {
				String message = operateErrorInfo.getMessage();
				errMsg.append(validatorKey).append(message);
			});
		}

		if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
			errMsg.append(operationResult.getAllErrorInfo());
		}

		if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
			errMsg.append(operationResult.getMessage());
		}

		if (errMsg.length() < 1 && operationResult.getInteractionContext() != null
				&& operationResult.getInteractionContext().getSimpleMessage() != null) {
			errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
		}

		if (errMsg.length() < 1 && !operationResult.isSuccess()) {
			errMsg.append(operationResult.toString());
		}
		return errMsg.toString();
	}

	private OperateOption getOperateOption() {
		// Marks rights as granted, ignores warnings and interaction prompts, sets a batch size of
		// 50 and asks for an operation log.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));
		return option;
	}

	/**
	 * 生成日志单据编号
	 * 
	 * @param head
	 * @param orgId
	 */
	private void genLogBillNo(DynamicObject head, Long orgId) {
		// Uses the bill's code rule for the organisation; if no rule is found, the number is
		// "AUTO-" plus a new long id.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("mpdm_replaceplan_log", head,
				String.valueOf(orgId));
		if (codeRuleInfo == null) {
			head.set("billno", "AUTO-".concat(String.valueOf(ORM.create().genLongId("mpdm_replaceplan_log"))));
		} else {
			head.set("billno", getNumbers(codeRuleInfo, head));
		}
	}

	private String getNumbers(CodeRuleInfo codeRule, DynamicObject data) {
		return CodeRuleServiceHelper.getNumber(codeRule, data);
	}

	/**
	 * 获取更新类型 A：addbomdata、btn_addreplace B：btn_resetreplace D：updatebomdata C：其他
	 * 
	 * @param opKey
	 * @return
	 */
	private String getUpdateType(String opKey) {
		// Comparison ignores case. Any other key, including "btn_delreplace", maps to "C".
		if ("addbomdata".equalsIgnoreCase(opKey) || "btn_addreplace".equalsIgnoreCase(opKey)) {
			return "A";
		} else if ("btn_resetreplace".equalsIgnoreCase(opKey)) {
			return "B";
		} else if ("updatebomdata".equalsIgnoreCase(opKey)) {
			return "D";
		} else {
			return "C";
		}
	}

	/**
	 * 构建返回结果
	 * 
	 * @param msg
	 * @param isSuccessful
	 * @param msg_tag
	 * @return
	 */
	private Map<String, Object> buildResultMap(String msg, boolean isSuccessful, String msg_tag) {
		// Keys "msg", "result" and "msg_tag" match those read back from the remote updateBom
		// service and by autoReplaceBomData.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("msg", msg);
		resultMap.put("result", isSuccessful);
		resultMap.put("msg_tag", msg_tag);
		return resultMap;
	}

	/**
	 * 获取替代计划日志对象
	 * 
	 * @param logId
	 * @return
	 */
	private DynamicObject getLog(Long logId) {
		// Loads without the cache, since the log is rewritten on every step and must be read in
		// its saved state.
		String selectProperties = getLogSelectProperties();
		QFilter qfilter = new QFilter("id", "=", logId);
		return BusinessDataServiceHelper.loadSingle("mpdm_replaceplan_log", selectProperties,
				new QFilter[] { qfilter });
	}

	/**
	 * 获取执行日志查询字段
	 * 
	 * @return
	 */
	private String getLogSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno");
		sb.append(",").append("runstatus");
		sb.append(",").append("calculatepro");

		sb.append(",entryentity.").append("updatetype");
		sb.append(",entryentity.").append("replaceplan");
		sb.append(",entryentity.").append("bomid");
		sb.append(",entryentity.").append("bomentryid");
		sb.append(",entryentity.").append("bomentryseq");
		sb.append(",entryentity.").append("begindate");
		sb.append(",entryentity.").append("enddate");
		sb.append(",entryentity.").append("exectimelong");
		sb.append(",entryentity.").append("entryexecstatus");
		sb.append(",entryentity.").append("detiallog");
		sb.append(",entryentity.").append("detiallog_tag");
		sb.append(",entryentity.").append("replacegroup");
		return sb.toString();
	}

	/**
	 * The result starts as success with an empty message and is replaced only if any group fails.
	 */
	public Map<String, Object> updateBomEntryByLog(Long logid) {
		Map<String, Object> resultMap = buildResultMap("", true, "");

		DynamicObject log = getLog(logid);
		DynamicObjectCollection coll = log.getDynamicObjectCollection("entryentity");
		List<String> groupNoList = new ArrayList<>(16);
		// groupNoList keeps the groups in the order their first log entry appears; the map alone
		// would lose that order.
		Map<String, List<DynamicObject>> groupNoMap = getReplaceGroupNoList(coll, groupNoList);
		BigDecimal calculatepro = BigDecimal.ONE;
		// The running state is set in memory here and is first saved with the first group's start
		// step.
		log.set("runstatus", "B");
		log.set("calculatepro", calculatepro);

		int size = groupNoList.size();
		boolean hasError = false;
		StringBuilder errorSimpleString = new StringBuilder();
		StringBuilder errorDetailString = new StringBuilder();
		boolean saveLogTag = true;
		if (size > 0) {
			for (String replaceGroupNo : groupNoList) {
				// Progress is 100 divided by the group count to 10 significant digits, capped at
				// 99. Example: 3 groups gives 33.33333333, and a single group gives 100, which
				// becomes 99.
				calculatepro = ONE00.divide(new BigDecimal(size), new MathContext(10));
				if (calculatepro.compareTo(ONE00) >= 0) {
					calculatepro = ONE99;
				}

				long startTime = System.currentTimeMillis();
				log.set("calculatepro", calculatepro);
				List<DynamicObject> entryList = groupNoMap.get(replaceGroupNo);
				// Plan, BOM and update type are read from the group's first entry, so all entries
				// of a group are treated as one BOM and one plan.
				Long replacePlanId = getReplacePlanId(entryList);
				Long bomId = getBomId(entryList);
				Set<Long> bomEntryIdSet = getBomEntryIdFromLog(entryList);
				// 更新状态为B
				updateLongEntryData(entryList, new Date(), null, "", "", true);
				saveLogTag = saveLogSetp(log);
				// If a log save fails, saveLogSetp has already marked the log failed by SQL, so
				// processing stops and no further groups run.
				if (!saveLogTag) {
					break;
				}
				String updateType = getUpdateType(entryList);
				Map<String, Object> childResultMap = updateBomEntryReplacePlan(bomId, bomEntryIdSet, replaceGroupNo,
						replacePlanId, updateType);
				String execResultSimple = getErrorSimpleString(childResultMap);
				String execResultDetail = getErrorDetailString(childResultMap);
				boolean execResult = checkIsOk(childResultMap);
				// A failed group does not stop the loop; its messages are collected, one line per
				// group.
				if (!execResult) {
					hasError = true;
					errorSimpleString.append(execResultSimple).append("\r\n");
					errorDetailString.append(execResultDetail).append("\r\n");
				} else {
					long testTimeString = System.currentTimeMillis() - startTime;
					// On success the stored message is the elapsed milliseconds for this group,
					// including the first log save.
					execResultSimple = String.format(
							ResManager.loadKDString("耗时：%1$s（ms）。", "ReplacePlanBusiness_03", "bd-mpdm-business",
									new Object[0]),
							testTimeString);
					execResultDetail = execResultSimple;
				}
				// Records the end time, final status and messages on every entry of the group,
				// then saves again.
				updateLongEntryData(entryList, null, new Date(), execResultSimple, execResultDetail, execResult);
				saveLogTag = saveLogSetp(log);
				if (!saveLogTag) {
					break;
				}
			}
		}

		if (!saveLogTag) {
			// This exit skips the final status update, because the SQL fallback has already set
			// the log to D and its progress to 100.
			return buildResultMap(" save Log error", false, " save Log error");
		}
		log.set("calculatepro", ONE00);
		// D means at least one group failed, C means all succeeded. With no groups at all the log
		// still ends as C at 100.
		if (hasError) {
			log.set("runstatus", "D");
		} else {
			log.set("runstatus", "C");
		}
		// The result of the final save is ignored. If it fails, the SQL fallback marks the log
		// failed even though the returned map may report success.
		saveLogSetp(log);
		if (errorSimpleString.length() > 0) {
			resultMap = buildResultMap(errorSimpleString.toString(), false, errorDetailString.toString());
		}
		return resultMap;
	}

	/**
	 * 保存执行日志
	 * 
	 * @param log
	 */
	private boolean saveLogSetp(DynamicObject log) {
		// Any exception is logged and answered with the direct SQL fallback, so the log is marked
		// failed even when the entity save is impossible.
		try {
			SaveServiceHelper.update(log);
			return true;
		} catch (Exception e) {
			logger.error(e);
			updateLogEnd(log);
			return false;
		}
	}

	private void updateLogEnd(DynamicObject log) {
		// Head and entries are updated by two separate statements on the scm route.
		DB.execute(scmDBRoute, UPDATELOGERROR_SQL, new Object[] { log.getPkValue() });
		DB.execute(scmDBRoute, UPDATELOGENTRYERROR_SQL, new Object[] { log.getPkValue() });
	}

	/**
	 * 判断执行结果是否成功
	 * 
	 * @param resultMap
	 * @return
	 */
	private boolean checkIsOk(Map<String, Object> resultMap) {
		// Expects a non-null Boolean under "result"; unboxing fails otherwise.
		return (boolean) resultMap.get("result");
	}

	/**
	 * 获取替代后的简短错误描述
	 * 
	 * @param resultMap
	 * @return
	 */
	private String getErrorSimpleString(Map<String, Object> resultMap) {
		// Empty for success; a failure with a blank message gets a placeholder so it still shows
		// in the log.
		if (checkIsOk(resultMap)) {
			return "";
		}
		String msg = (String) resultMap.get("msg");
		if (StringUtils.isEmpty(msg)) {
			msg = "error:msg is null";
		}
		return msg;
	}

	/**
	 * 获取替代后的详细错误描述
	 * 
	 * @param resultMap
	 * @return
	 */
	private String getErrorDetailString(Map<String, Object> resultMap) {
		// Same as the simple text but read from "msg_tag", which is stored untruncated in
		// detiallog_tag.
		if (checkIsOk(resultMap)) {
			return "";
		}

		String msg = (String) resultMap.get("msg_tag");
		if (StringUtils.isEmpty(msg)) {
			msg = "error:msg is null";
		}
		return msg;
	}

	/**
	 * 获取替代计划ID
	 * 
	 * @param entryList
	 * @return
	 */
	private Long getReplacePlanId(List<DynamicObject> entryList) {
		// Expects the first entry to reference a plan; the value is the plan's primary key.
		DynamicObject entry = entryList.get(0);
		return (Long) entry.getDynamicObject("replaceplan").getPkValue();
	}

	/**
	 * 获取替代操作类型
	 * 
	 * @param entryList
	 * @return
	 */
	private String getUpdateType(List<DynamicObject> entryList) {
		// The operation type recorded when the log was built (A, B, C or D).
		DynamicObject entry = entryList.get(0);
		return entry.getString("updatetype");
	}

	/**
	 * 获取BOMID
	 * 
	 * @param entryList
	 * @return
	 */
	private Long getBomId(List<DynamicObject> entryList) {
		// The BOM of the group's first entry.
		DynamicObject entry = entryList.get(0);
		return entry.getLong("bomid");
	}

	/**
	 * 获取执行日志中的BOM分录ID集合
	 * 
	 * @param entryList
	 * @return
	 */
	private Set<Long> getBomEntryIdFromLog(List<DynamicObject> entryList) {
		// All BOM entry ids of the group, passed to the remote update.
		Set<Long> bomentryIdSet = new HashSet<>(16);
		for (int i = 0; i < entryList.size(); i++) {
			DynamicObject entry = entryList.get(i);
			Long bomentryId = entry.getLong("bomentryid");
			bomentryIdSet.add(bomentryId);
		}
		return bomentryIdSet;
	}

	/**
	 * 更新执行日志的执行状态
	 * 
	 * @param entryList
	 * @param beginDate
	 * @param endDate
	 * @param msg
	 * @param msg_tag
	 * @param execResult
	 */
	private void updateLongEntryData(List<DynamicObject> entryList, Date beginDate, Date endDate, String msg,
			String msg_tag, boolean execResult) {
		// A begin date without an end date marks the entries running (B). Any other call ends them
		// as C or D, sets the end date and computes the duration from the stored begin date.
		for (int i = 0; i < entryList.size(); i++) {
			DynamicObject entry = entryList.get(i);
			if (beginDate != null && endDate == null) {
				entry.set("entryexecstatus", "B");
				entry.set("begindate", beginDate);
			} else {
				if (execResult) {
					entry.set("entryexecstatus", "C");
				} else {
					entry.set("entryexecstatus", "D");
				}
				entry.set("enddate", endDate);
				// The short message is cut to 250 characters, while msg_tag is stored whole. msg
				// must not be null on the ending path.
				if (msg.length() > 250) {
					msg = msg.substring(0, 250);
				}
				entry.set("detiallog", msg);
				entry.set("detiallog_tag", msg_tag);
				entry.set("exectimelong", getDiffDateLong(entry.getDate("begindate"), endDate));
			}
		}
	}

	/**
	 * 时间差（s）
	 * @param beginDate
	 * @param endDate
	 * @return
	 */
	private BigDecimal getDiffDateLong(Date beginDate, Date endDate) {
		// Duration in seconds to 10 significant digits. Example: 1500 ms gives 1.5. A missing date
		// gives 0.
		if (beginDate == null || endDate == null) {
			return BigDecimal.ZERO;
		}
		long date1ms = beginDate.getTime();
		long date2ms = endDate.getTime();
		return new BigDecimal((date2ms - date1ms)).divide(new BigDecimal("1000"), new MathContext(10));
	}

	/**
	 * 按替代行号对日志分录分组，并按出现顺序记录替代行号
	 * 
	 * @param coll
	 * @param groupNoList
	 * @return
	 */
	private Map<String, List<DynamicObject>> getReplaceGroupNoList(DynamicObjectCollection coll,
			List<String> groupNoList) {
		// Groups the log entries by their replacement group and appends each new group number to
		// groupNoList once, in order of first appearance.
		Map<String, List<DynamicObject>> map = new HashMap<>(16);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject entry = coll.get(i);
			String replaceGroupNo = entry.getString("replacegroup");
			List<DynamicObject> list = map.get(replaceGroupNo);
			if (list == null) {
				list = new ArrayList<>(16);
				groupNoList.add(replaceGroupNo);
			}
			list.add(entry);
			map.put(replaceGroupNo, list);
		}
		return map;
	}

	/**
	 * 更新BOM替代
	 * @param bomId 更新的BOMID
	 * @param bomEntryIdSet 替代计划单算出来的匹配计划单的BOM行
	 * @param replaceGroupNo 替代方案行号
	 * @param replacePlanId 替代方案单ID
	 * @param updateType 更新方式
	 * @return
	 */
	private Map<String, Object> updateBomEntryReplacePlan(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo,
			Long replacePlanId, String updateType) {
		// Locks the affected BOMs first. A non-empty message from batchRequire means locking
		// failed, and the update is not attempted.
		Map<Long, String> bomMap = ReplaceUpdateBomUtils.getBomIdMap(bomEntryIdSet);
		Set<Long> lockSuccessfulIdSet = new HashSet<>(16);
		String message = ReplaceUpdateBomUtils.batchRequire(bomMap, lockSuccessfulIdSet);
		if (!StringUtils.isEmpty(message)) {
			return buildResultMap(message, Boolean.FALSE, message);
		}
		try {
			// The actual entry update runs in the remote IUpdateBomReplacePlan.updateBom service.
			// Its JSON reply carries msg, result and msg_tag.
			JSONObject resultData = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
					"IUpdateBomReplacePlan", "updateBom",
					new Object[] { bomId, bomEntryIdSet, replaceGroupNo, replacePlanId, updateType });
			return buildResultMap(resultData.getString("msg"), resultData.getBoolean("result"),
					resultData.getString("msg_tag"));
		} finally {
			// Only the locks recorded as acquired are released, whether the call succeeds or
			// throws.
			ReplaceUpdateBomUtils.releaseLock(lockSuccessfulIdSet);
		}
	}

	/**
	 * 校验所选BOM分录是否满足
	 * 
	 * @param replacePlanId
	 * @param bomEntryId
	 * @return
	 */
	public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryId) {

		// Checks user-selected entries strictly (isMul false). Only entries not yet flagged as
		// replaced are queried, and every queried row must fall into a full group for the result
		// to be true.
		DynamicObject replacePlan = getReplacePlan(replacePlanId);
		DynamicObjectCollection coll = getReplacePlanMMEntry(replacePlan);
		QFilter qFilter = new QFilter("entry.id", "in", bomEntryId);
		qFilter.and(new QFilter("entry.entryisreplace", "=", false));
		JSONArray bomDatas = getBomData(qFilter);
		// If none of the selected entries is eligible, the answer is false without any matching.
		if (bomDatas.isEmpty()) {
			return false;
		}
		DynamicObjectCollection rmColl = getReplacePlanRMEntry(replacePlan);
		Map<String, Set<Long>> matchResult = genMatchBomEntryDataList(bomDatas, coll, false, rmColl);
		return matchResult == null || matchResult.isEmpty() ? false : true;
	}

	/**
	 * A readable label of BOM number, entry sequence and material id, used in log lines.
	 */
	public String getBomTag(JSONObject bomData) {
		String bomNumber = bomData.getString("number");
		String bomSeq = bomData.getString("seq");
		String materialId = bomData.getString("entrymaterialid");
		StringBuilder sb = new StringBuilder();
		sb.append("bomnumber:").append(bomNumber).append(",bomseq:").append(bomSeq).append(",materialId:")
				.append(materialId);
		return sb.toString();
	}

	public String autoReplaceBomData(Long orgId, Long replacePlanId, QFilter bomQFilter, boolean isAdd) {
		// The opKey decides the log's update type: A for add, D for update.
		String opKey = isAdd ? "addbomdata" : "updatebomdata";
		ReplacePlanBusiness business = new ReplacePlanBusiness();
		// Matching and the log update run on a separate instance. Since the class holds no
		// instance state, this gives the same results as calling them on this instance.
		Map<String, Set<Long>> matchMap = business.getEffectBomEntryIdSetByFilter(orgId, bomQFilter, replacePlanId,
				isAdd);
		if (matchMap == null || matchMap.isEmpty()) {
			// An empty string means either nothing matched or everything succeeded; callers cannot
			// tell these apart from the return value.
			return "";
		}

		Long logId = insertExecLogByOne(replacePlanId, matchMap, orgId, opKey);
		Map<String, Object> childResultMap = business.updateBomEntryByLog(logId);
		// On success the message is the empty text set in updateBomEntryByLog. On failure it is
		// the collected per-group error lines.
		boolean isSuccessful = childResultMap == null ? false : (boolean) childResultMap.get("result");
		String msg = childResultMap == null ? "" : (String) childResultMap.get("msg");
		if (!isSuccessful) {
			return msg;
		}
		return msg;
	}

}
