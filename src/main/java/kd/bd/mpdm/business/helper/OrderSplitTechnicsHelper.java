/*
 * Handles the process-plan side of a manufacturing-order split: it finds the process plans of the
 * split order entries, pushes copies of them through a conversion rule, turns each copy into a
 * plan for one new order entry, saves the copies and then reduces the original plans. The public
 * entry points sort the new orders into pom_mftorder and om_mftorder groups, load the matching
 * plans with a field list built from metadata by getAllProperties, and push each group to
 * sfc_manftech or om_mfttechnics through doPush. executeManftechSplit then clones a pushed copy
 * for each new entry, fills it with createOrderSpiltTechnicsBill, and applies
 * updateOrderSpiltTechnicsBill to the source plan. The push must run before executeManftechSplit,
 * because the pushed copies are looked up there by parentplanid. The new plans are saved before
 * the sources are updated, and a failed save stops the update.
 */
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.mftorder.utils.ReadManuVersionUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * 生成工序计划工具类
 */
public class OrderSplitTechnicsHelper {
	/**
	 * Shared logger. It receives info messages about push failures, empty push input and the
	 * timing of the production-version reread.
	 */
	private static final Log logger = LogFactory.getLog(OrderSplitTechnicsHelper.class);

	/**
	 * 将拆分数量更新到工序计划中
	 * 
	 * @param manftech
	 *            工序计划
	 * @param orderEntryObj
	 *            拆分前单据分录
	 * @param oldOrder
	 *            拆分前单据
	 * @param splitbaseqty
	 *            拆分基本数量
	 */
	public static void updateOrderSpiltTechnicsBill(DynamicObject manftech, DynamicObject orderEntryObj,
			DynamicObject oldOrder, BigDecimal splitbaseqty) {
		// Rewrites an original plan in place after a split. Header quantities follow the reduced
		// original entry, and each live operation row gets that entry's qty. When the old order is
		// in status C, the split base quantity is also added to each row's running split total.
		// Nothing is saved here: executeManftechSplit collects the object and persists it with
		// SaveServiceHelper.update after the new plans are saved.
		DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
		// qty and baseqty are copied from the original entry as passed in, so that entry must
		// already hold its post-split quantities.
		manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
		manftech.set("baseqty", orderEntryObj.getBigDecimal("baseqty"));
		for (int j = 0; j < col.size(); j++) {
			DynamicObject srcObj = col.get(j);
			// Rows with oprstatus F or G, or with oprinvalid set, keep their old production
			// quantity and split totals.
			if (Arrays.asList("F", "G").contains(srcObj.getString("oprstatus")) || srcObj.getBoolean("oprinvalid")) {
				continue;
			}
			// Each remaining row gets the entry's whole qty as its production quantity before its
			// reporting rows are recomputed from the entry.
			BigDecimal bigDecimal = orderEntryObj.getBigDecimal("qty");
			srcObj.set("oprproductionqty", bigDecimal);
			// 汇报实体行根据生产订单数量重算
			ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);

			// 单据状态为C时累加拆分数量
			if ("C".equals(oldOrder.getString("billstatus"))) {
				// splitbaseqty is the sum of the base quantities of the new entries split from
				// this entry in one call. For example, new entries of 30 and 20 give 50, so a row
				// whose oprtotalsplitbaseqty was 10 becomes 60. In status C, both the row total
				// and splitbaseqty must be non-null.
				BigDecimal totalsplitbaseqty = srcObj.getBigDecimal("oprtotalsplitbaseqty");
				totalsplitbaseqty = totalsplitbaseqty.add(splitbaseqty);
				srcObj.set("oprtotalsplitbaseqty", totalsplitbaseqty);
				// The split total in the operation's own unit is derived from the new base total
				// through OprUnitHelper, using data built from the plan header and this row. This
				// keeps the two totals in step.
				Map<String, Object> map = OprUnitHelper.getManftechMap(manftech, srcObj);
				srcObj.set("oprtotalsplitqty", OprUnitHelper.getOprQty(map, totalsplitbaseqty));
			}
		}

		// setPorValue on processseq runs once, after every row has its final values.
		ManuftechCreateBillUtil.setPorValue(manftech, "processseq");
	}

	/**
	 * 创建被拆分后生产订单的工序计划
	 * 
	 * @param newManftech
	 *            工序计划
	 * @param newOrderEntryObj
	 *            拆分后单据分录
	 * @param newOrder
	 *            拆分后单据
	 * @param loadf7Map
	 *            f7集合
	 */
	public static DynamicObject createOrderSpiltTechnicsBill(DynamicObject newManftech, DynamicObject newOrderEntryObj,
			DynamicObject newOrder, Map<Object, DynamicObject> loadf7Map) {
		// Turns a pushed copy of a process plan into the plan of one new order entry. Header
		// fields come from the new order and entry, live operation rows are reset and re-timed,
		// dead rows and unreferenced process rows are removed, the source link is repointed and a
		// bill number is assigned. It returns null, changing nothing, when the order or the plan
		// is null; otherwise it returns the object it was given.
		if (null == newOrder || null == newManftech) {
			return null;
		}
		// The entity name decides whether headsupplier is copied, and it is passed to JsonUtils
		// for the bill number.
		String manftechType = newManftech.getDataEntityType().getName();
		DynamicObjectCollection proCol = newManftech.getDynamicObjectCollection("proentryentity");
		DynamicObjectCollection col = newManftech.getDynamicObjectCollection("oprentryentity");

		// modifier and modifytime are set to the current user and time. executeManftechSplit
		// copies creator and createtime from the source plan afterwards.
		newManftech.set("modifier", UserServiceHelper.getCurrentUser("id"));
		newManftech.set("modifytime", new Date());

		newManftech.set("org", newOrder.get("org"));
		newManftech.set("transactiontype", newOrder.get("transactiontype"));
		newManftech.set("material", newOrderEntryObj.get("materielmasterid"));
		newManftech.set("auxproperty", newOrderEntryObj.get("auxproperty"));

		newManftech.set("baseunit", newOrderEntryObj.get("baseunit"));
		// mftentryseq receives the F7 record that loadOrderF7Map loaded for this new entry's id.
		// If none was loaded, the value is null.
		newManftech.set("mftentryseq", loadf7Map.get(newOrderEntryObj.getPkValue()));
		newManftech.set("manufactureorderid", newOrder.getPkValue());
		newManftech.set("manufactureorderseq", newOrderEntryObj.get("seq"));

		newManftech.set("batchno", newOrderEntryObj.get("batchno"));

		// The BOM version name is looked up through MsBomQueryHelper's cache by the entry's BOM
		// id. If the entry has no BOM, the lookup returns nothing, or the BOM has no version,
		// bomversion keeps the value the pushed copy carried.
		DynamicObject bom = newOrderEntryObj.getDynamicObject("bomid");
		if (null != bom) {
			bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
			if (bom != null && bom.getDynamicObject("version") != null) {
				newManftech.set("bomversion", bom.getDynamicObject("version").getString("name"));
			}
		}

		// Only om_mfttechnics plans take the entry's supplier as headsupplier.
		if ("om_mfttechnics".equals(manftechType)) {
			newManftech.set("headsupplier", newOrderEntryObj.get("supplier"));
		}

		// 加工车间
		newManftech.set("productionworkshop", newOrderEntryObj.get("producedept"));
		// The entry's planned begin and end become the header plan times. The same two values are
		// reused for each surviving operation row and each kept process row below.
		newManftech.set("planstarttime", newOrderEntryObj.get("planbegintime"));
		newManftech.set("planfinishtime", newOrderEntryObj.get("planendtime"));
		newManftech.set("qty", newOrderEntryObj.getBigDecimal("qty"));
		newManftech.set("baseqty", newOrderEntryObj.getBigDecimal("baseqty"));
		newManftech.set("baseunit", newOrderEntryObj.get("baseunit"));
		newManftech.set("baseqty", newOrderEntryObj.get("baseqty"));

		newManftech.set("auxptyunit", newOrderEntryObj.get("auxptyunit"));
		newManftech.set("auxptyqty", newOrderEntryObj.get("auxptyqty"));

		// 置空父计划
		newManftech.set("parentplanid", "");

		// Rows to drop are collected here and removed after the loop, so the index-based loop
		// never walks a collection that is shrinking.
		List<DynamicObject> delRows = new ArrayList<>(10);
		// Holds the oprparent of each surviving operation row. A process row is kept only if its
		// processseq is in this set; for example, surviving operations pointing at 10 and 20 keep
		// process rows 10 and 20 and drop row 30.
		Set<String> oprparents = new HashSet<>(10);
		for (int j = 0; j < col.size(); j++) {
			DynamicObject srcObj = col.get(j);
			// Here rows with status F or G, or marked invalid, are removed from the new plan
			// entirely. updateOrderSpiltTechnicsBill only skips such rows on the source plan.
			if (Arrays.asList("F", "G").contains(srcObj.getString("oprstatus")) || srcObj.getBoolean("oprinvalid")) {
				delRows.add(srcObj);
				continue;
			}

			// 工序状态
			srcObj.set("oprstatus", "A");

			// Surviving rows restart at status A, with the new entry's full qty as their
			// production quantity.
			BigDecimal bigDecimal = newOrderEntryObj.getBigDecimal("qty");
			srcObj.set("oprproductionqty", bigDecimal);

			// 计划时间设置
			srcObj.set("oprplanbegintime", newOrderEntryObj.get("planbegintime"));
			srcObj.set("oprplanfinishtime", newOrderEntryObj.get("planendtime"));

			// The earliest and latest begin bounds both become the entry's planned begin, and both
			// finish bounds become its planned end.
			srcObj.set("oprearliestbegintime", newOrderEntryObj.get("planbegintime"));
			srcObj.set("oprlatestbegintime", newOrderEntryObj.get("planbegintime"));

			srcObj.set("oprearliestfinishtime", newOrderEntryObj.get("planendtime"));
			srcObj.set("oprlatestfinishtime", newOrderEntryObj.get("planendtime"));

			// 汇报实体行根据生产订单数量重算
			ManuftechCreateBillUtil.recalculateEntryQty(srcObj, newOrderEntryObj);
			// Each activity sub-row reruns its formula only after recalculateEntryQty has updated
			// the operation row.
			DynamicObjectCollection subEntryCol = srcObj.getDynamicObjectCollection("actsubentryentity");
			for (int k = 0; k < subEntryCol.size(); k++) {
				DynamicObject subEntryObj = subEntryCol.get(k);
				ManuftechCreateBillUtil.runFormula(subEntryObj);
			}

			oprparents.add(srcObj.getString("oprparent"));
		}

		if (!delRows.isEmpty()) {
			col.removeAll(delRows);
		}

		List<DynamicObject> delProRows = new ArrayList<>(10);
		for (int j = 0; j < proCol.size(); j++) {
			DynamicObject proObj = proCol.get(j);
			// A kept process row takes the entry's planned times, and setPorValue on processseq
			// then runs over the whole plan once for each kept row.
			if (oprparents.contains(proObj.getString("processseq"))) {
				proObj.set("processplanbegintime", newOrderEntryObj.get("planbegintime"));
				proObj.set("processplanendtime", newOrderEntryObj.get("planendtime"));
				ManuftechCreateBillUtil.setPorValue(newManftech, "processseq");
			} else {
				delProRows.add(proObj);
			}
		}

		if (!delProRows.isEmpty()) {
			proCol.removeAll(delProRows);
		}

		// 修改下推生成工序计划的来源单据
		String sourceBillType = newOrder.getDynamicObjectType().getName();
		// The link source is the new order's treeentryentity table. Its table id comes from the
		// conversion metadata for that order type and entry.
		String entryName = "treeentryentity";

		Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, entryName).getTableId();
		// Links left by the push are cleared and replaced by one row that holds the source table
		// id, the new order id and the new entry id. The plan then traces back to the new entry.
		DynamicObjectCollection linkRows = (DynamicObjectCollection) newManftech.get("billhead_lk");
		linkRows.clear();
		if (linkRows.isEmpty()) {
			DynamicObject linkRow = linkRows.addNew();
			linkRow.set("billhead_lk_stableid", srcTableId);
			linkRow.set("billhead_lk_sbillid", newOrder.getPkValue());
			linkRow.set("billhead_lk_sid", newOrderEntryObj.getPkValue());
		}

		// The bill number is first taken from JsonUtils's auto-number for the plan's org and
		// entity type. If there is no org or the result is blank, it falls back to "mo_" plus a
		// new long id from the ORM, so billno is never left blank.
		String billNo = "";
		DynamicObject org = newManftech.getDynamicObject("org");
		if (null != org) {
			String orgId = org.getString("id");
			billNo = JsonUtils.getAutoNumber(newManftech, orgId, manftechType);
		}

		if (StringUtils.isBlank(billNo)) {
			ORM orm = ORM.create();
			billNo = "mo_" + orm.genLongId(newManftech.getDataEntityType().getName());
		}

		newManftech.set("billno", billNo);

		return newManftech;
	}

	/**
	 * 获取所有分录字段
	 * 
	 * @param entityKey
	 *            实体编码
	 * @param entryEntityKey
	 *            实体下分录编码
	 * @return 分录字段名集合
	 */
	public static Set<String> getAllEntryFields(String entityKey, String entryEntityKey) {
		// Reads the entry's field names from cached entity metadata and drops setuplocation and
		// isGroupNode. entryEntityKey must name an entry of entityKey for the cast and getFields
		// to succeed.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
		EntityType subEntryType = (EntityType) mainType.getAllEntities().get(entryEntityKey);

		// 以字段名作为key的map
		Set<String> keySet = subEntryType.getFields().keySet();

		// 清除掉不用的字段
		keySet.remove("setuplocation");
		keySet.remove("isGroupNode");

		return keySet;
	}

	/**
	 * 获取单据头所有字段
	 *
	 * @param entityKey
	 *            实体编码
	 * @return 字段名集合
	 */
	public static Set<String> getAllFields(String entityKey) {
		// Header field names come straight from the cached main entity type, with nothing
		// excluded.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);

		// 以字段名作为key的map
		Set<String> keySet = mainType.getFields().keySet();

		return keySet;
	}

	/**
	 * 获取单据头及分录的所有字段，以逗号拼接
	 *
	 * @param entityKey
	 *            实体编码
	 * @param entryEntityKey
	 *            实体下分录编码
	 * @return 拼接后的字段串
	 */
	public static String getAllProperties(String entityKey, String... entryEntityKey) {
		// Builds a select list that starts with id, then adds each header field, then entry.field
		// for each non-blank entry key. For example, header fields billno and org with entry
		// oprentryentity holding oprstatus give "id,billno,org,oprentryentity.oprstatus". The
		// order follows the iteration order of the returned sets.
		StringBuilder sb = new StringBuilder("id");

		// 单据头
		Set<String> stockFields = getAllFields(entityKey);
		for (String fields : stockFields) {
			sb.append(",").append(fields);
		}

		// 分录字段
		for (String entryEntity : entryEntityKey) {
			if (StringUtils.isNotBlank(entryEntity)) {
				Set<String> entryFields = getAllEntryFields(entityKey, entryEntity);

				for (String entryField : entryFields) {
					sb.append(",").append(entryEntity).append(".").append(entryField);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 处理拆分单据对应的工序计划
	 * 
	 * @param orderEntryIds
	 *            要拆分的生产订单分录id
	 * @param newOrderEntryMap
	 *            拆分前分录id -> 拆分后的生产订单分录
	 * @param newOrderMap
	 *            拆分后分录id -> 拆分后的生产订单
	 * @param orderEntryMap
	 *            被拆分的生产订单分录
	 * @param oldOrderMap
	 *            拆分前的生产订单
	 */
	public static void orderSpiltTechnicsBill(Set<Object> orderEntryIds,
			Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
			Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap) {
		// Sorts the new orders by entity type into a pom_mftorder id set and an om_mftorder id
		// set, keyed as in newOrderMap; orders of any other type are ignored. It then loads each
		// sfc_manftech plan whose mftentryseq is a split entry and puts it into the pom group, the
		// om group or both. Each non-empty group is pushed to its target type and handed to
		// executeManftechSplit with the pushed copies.
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		// mftentryseq is compared with the original entry ids, which are also the keys of
		// newOrderEntryMap, orderEntryMap and oldOrderMap.
		QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
		String selectPro = OrderSplitTechnicsHelper.getAllProperties("sfc_manftech",
				"oprentryentity", "proentryentity",
				"ressubentryentity", "actsubentryentity",
				"repsubentryentity");

		// The header and operation-row link fields are appended by hand, so the loaded plans also
		// carry their link data.
		selectPro += ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";

		DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", selectPro,
				new QFilter[] { filter });
		Set<DynamicObject> pomManfetchs = new HashSet<>(16);
		Set<DynamicObject> omManfetchs = new HashSet<>(16);
		for (DynamicObject manftech : manftechs) {
			// Each loaded plan needs mftentryseq set, and newOrderEntryMap must hold a list for
			// that entry id.
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				// A plan joins both groups when one original entry was split into both pom and om
				// orders. It is then pushed once for each target type.
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomManfetchs.add(manftech);
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omManfetchs.add(manftech);
				}
			}
		}

		if (CollectionUtils.isNotEmpty(pomManfetchs)) {
			// 执行下推
			List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
			// The pushed copies are keyed by parentplanid. executeManftechSplit looks them up by
			// the source plan's id as a string, so a copy is found only when its parentplanid
			// equals that string.
			Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
			for (DynamicObject pushBill : pushBills) {
				newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			// The F7 map is loaded per group because pom and om entries are read from different F7
			// entities.
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",
					pomOrderEntrySetIds);
			// Passing mps_scheduleplan as the split source turns on the production-version reread
			// in executeManftechSplit.
			executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
		}
		if (CollectionUtils.isNotEmpty(omManfetchs)) {
			List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
			Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
			for (DynamicObject pushBill : pushOmBills) {
				newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7", omOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
		}
	}

	/**
	 * 处理拆分单据对应的工序计划
	 *
	 * @param orderEntryIds
	 *            要拆分的生产订单分录id
	 * @param newOrderEntryMap
	 *            拆分前分录id -> 拆分后的生产订单分录
	 * @param newOrderMap
	 *            拆分后分录id -> 拆分后的生产订单
	 * @param orderEntryMap
	 *            被拆分的生产订单分录
	 * @param oldOrderMap
	 *            拆分前的生产订单
	 */
	public static void orderSpiltTechnicsBillMps(Set<Object> orderEntryIds,
			Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
			Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap) {
		// Runs the same steps as orderSpiltTechnicsBill without a split model: it loads
		// sfc_manftech plans, pushes them with the fixed default rules and calls
		// executeManftechSplit with source type mps_scheduleplan.
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
		String selectPro = OrderSplitTechnicsHelper.getAllProperties("sfc_manftech",
				"oprentryentity", "proentryentity",
				"ressubentryentity", "actsubentryentity",
				"repsubentryentity");

		selectPro += ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";

		DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", selectPro,
				new QFilter[] { filter });
		Set<DynamicObject> pomManfetchs = new HashSet<>(16);
		Set<DynamicObject> omManfetchs = new HashSet<>(16);
		for (DynamicObject manftech : manftechs) {
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomManfetchs.add(manftech);
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omManfetchs.add(manftech);
				}
			}
		}

		if (CollectionUtils.isNotEmpty(pomManfetchs)) {
			// 执行下推
			List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
			Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
			for (DynamicObject pushBill : pushBills) {
				newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",
					pomOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
		}
		if (CollectionUtils.isNotEmpty(omManfetchs)) {
			List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
			Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
			for (DynamicObject pushBill : pushOmBills) {
				newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7", omOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
		}
	}

	/**
	 * 处理拆分单据对应的工序计划，字段取自拆分模型的工序计划实体
	 */
	public static void orderSpiltTechnicsBillMps(Set<Object> orderEntryIds,
			Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
			Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap, SplitModel splitModel) {
		// Loads the plans from the split model's process-plan entity. The push still uses the
		// default source entity sfc_manftech and the fixed rule ids.
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
		// The field list and the load both use the model's entity, so that entity must have the
		// five entry keys named here.
		String selectPro = OrderSplitTechnicsHelper.getAllProperties(splitModel.getMftechEntity(),
				"oprentryentity", "proentryentity",
				"ressubentryentity", "actsubentryentity",
				"repsubentryentity");

		selectPro += ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";

		DynamicObject[] manftechs = BusinessDataServiceHelper.load(splitModel.getMftechEntity(), selectPro,
				new QFilter[] { filter });
		Set<DynamicObject> pomManfetchs = new HashSet<>(16);
		Set<DynamicObject> omManfetchs = new HashSet<>(16);
		for (DynamicObject manftech : manftechs) {
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomManfetchs.add(manftech);
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omManfetchs.add(manftech);
				}
			}
		}

		if (CollectionUtils.isNotEmpty(pomManfetchs)) {
			// 执行下推
			List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
			Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
			for (DynamicObject pushBill : pushBills) {
				newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",
					pomOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
		}
		if (CollectionUtils.isNotEmpty(omManfetchs)) {
			List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
			Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
			for (DynamicObject pushBill : pushOmBills) {
				newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7",
					omOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
		}
	}

	/**
	 * 处理拆分单据对应的工序计划，按拆分模型的工序计划实体和转换规则下推
	 */
	public static void orderSpiltTechnicsBill(Set<Object> orderEntryIds,
			Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
			Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap, SplitModel splitModel) {
		// Takes the split model through the whole chain: its process-plan entity for the field
		// list, the load and the push source, its pom and om rule ids for the pushes, and the
		// overload of executeManftechSplit that takes the model.
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		String mftechEntity = splitModel.getMftechEntity();

		QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
		String selectPro = OrderSplitTechnicsHelper.getAllProperties(mftechEntity, "oprentryentity",
				"proentryentity", "ressubentryentity",
				"actsubentryentity", "repsubentryentity");
		selectPro += ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,"
				+ "oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";
		DynamicObject[] manftechs = BusinessDataServiceHelper.load(mftechEntity, selectPro, new QFilter[] { filter });
		Set<DynamicObject> pomManfetchs = new HashSet<>(16);
		Set<DynamicObject> omManfetchs = new HashSet<>(16);
		for (DynamicObject manftech : manftechs) {
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomManfetchs.add(manftech);
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omManfetchs.add(manftech);
				}
			}
		}

		// 执行下推
		if (CollectionUtils.isNotEmpty(pomManfetchs)) {
			// Only the source entity and the rule id come from the model. The target stays
			// sfc_manftech here and om_mfttechnics in the om branch.
			List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]), mftechEntity,
					splitModel.getPushPomManFtechRuleId());
			Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
			for (DynamicObject pushBill : pushBills) {
				newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",
					pomOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap,
					splitModel);
		}
		if (CollectionUtils.isNotEmpty(omManfetchs)) {
			List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]), mftechEntity,
					splitModel.getPushOmManFtechRuleId());
			Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
			for (DynamicObject pushBill : pushOmBills) {
				newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
			}
			Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7",
					omOrderEntrySetIds);
			executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds,
					newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap, splitModel);
		}
	}

	/**
	 * 载入生产订单f7
	 * 
	 * @param f7Type
	 *            f7实体编码
	 * @param orderEntrySetIds
	 *            订单分录id
	 * @return id -> f7
	 */
	private static Map<Object, DynamicObject> loadOrderF7Map(String f7Type, Set<Object> orderEntrySetIds) {
		// Loads only entryseq of the F7 records whose id is in the set and maps each record by
		// primary key. createOrderSpiltTechnicsBill stores the whole record in mftentryseq.
		DynamicObject[] pomLoads = BusinessDataServiceHelper.load(f7Type, "entryseq",
				new QFilter[] { new QFilter("id", "in", orderEntrySetIds) });

		Map<Object, DynamicObject> loadf7Map = new HashMap<>(pomLoads.length);
		for (DynamicObject load : pomLoads) {
			loadf7Map.put(load.getPkValue(), load);
		}
		return loadf7Map;
	}

	private static void executeManftechSplit(String splitSrcType, Set<DynamicObject> manfetchs,
			Set<Object> orderEntrySetIds, Map<Object, List<DynamicObject>> newOrderEntryMap,
			Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> orderEntryMap,
			Map<Object, DynamicObject> loadf7Map, Map<Object, DynamicObject> oldOrderMap,
			Map<Object, DynamicObject> newManftechMap) {
		// 要更新的工序计划
		List<DynamicObject> updateTechnics = new ArrayList<>(16);
		// For each source plan, this sums the base quantities of the plan's new entries that
		// belong to this group. It builds one new plan for each such entry whose transaction type
		// has isprocedure set, then reduces the source plan. It next rereads production versions,
		// saves all new plans in one operation and, only if that save succeeds, updates the source
		// plans. A failed save throws KDBizException before any source plan is written.
		List<DynamicObject> saveTechnics = new ArrayList<>(16);
		// orderEntryMapRead and orderentryidList list the entries for which a new plan was built;
		// they feed the production-version reread.
		Map<Long, DynamicObject> orderEntryMapRead = new HashMap<Long, DynamicObject>(16);
		List<Long> orderentryidList = new ArrayList<Long>(16);
		// 记录下每一条单据分录对应拆分生产订单数量
		Map<Object, BigDecimal> splitbaseqtyMap = new HashMap<>(newOrderEntryMap.size());
		for (DynamicObject manftech : manfetchs) {
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> orderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntryObj : orderEntrys) {
				if (!orderEntrySetIds.contains(newOrderEntryObj.getPkValue())) {
					continue;
				}
				// 拆分数量计算
				BigDecimal qty = null == splitbaseqtyMap.get(mftentryseq) ? BigDecimal.ZERO
						: splitbaseqtyMap.get(mftentryseq);
				// The total includes each entry of this group, even one whose order gets no plan
				// below. For example, new entries of 30 and 20 give 50 for their original entry.
				qty = qty.add(newOrderEntryObj.getBigDecimal("baseqty"));
				splitbaseqtyMap.put(mftentryseq, qty);
				DynamicObject newOrder = newOrderMap.get(newOrderEntryObj.getPkValue());
				// An order whose transaction type has isprocedure false gets no new plan, but its
				// quantity was already counted.
				if (!newOrder.getDynamicObject("transactiontype")
						.getBoolean("isprocedure")) {
					continue;
				}
				// Each new entry gets its own clone of the copy pushed from this source plan, so
				// several entries split from one plan do not share row objects.
				DynamicObject newManftech = (DynamicObject) OrmUtils
						.clone(newManftechMap.get(manftech.getPkValue().toString()), false, true);
				DynamicObject newTechnicsBill = OrderSplitTechnicsHelper.createOrderSpiltTechnicsBill(newManftech,
						newOrderEntryObj, newOrder, loadf7Map);
				// The entry is recorded for the reread even when createOrderSpiltTechnicsBill
				// returns null.
				orderentryidList.add((Long) newOrderEntryObj.getPkValue());
				orderEntryMapRead.put((Long) newOrderEntryObj.getPkValue(), newOrderEntryObj);
				if (null != newTechnicsBill) {
					// The new plan keeps the source plan's creator and create time, while modifier
					// is the current user.
					newManftech.set("creator", manftech.get("creator"));
					newManftech.set("createtime", manftech.get("createtime"));
					saveTechnics.add(newTechnicsBill);
				}
			}
			// 更新原来生成的数量
			OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(manftech, orderEntryMap.get(mftentryseq),
					oldOrderMap.get(mftentryseq), splitbaseqtyMap.get(mftentryseq));
			// The source plan is updated after its inner loop, so its split total includes all of
			// its new entries. orderEntryMap and oldOrderMap are keyed by the original entry id.
			updateTechnics.add(manftech);
		}
		// The save entity is taken from the first new plan, so one call expects all new plans to
		// share a type. With no new plans, sfc_manftech is used and an empty array is saved.
		String entityName = saveTechnics.size() > 0 ? saveTechnics.get(0).getDataEntityType().getName()
				: "sfc_manftech";
		// The reread runs only for split source mps_scheduleplan, which every caller in this class
		// passes.
		if (StringUtils.equals("mps_scheduleplan", splitSrcType)) {
			long readManuVersionUtilsupdateTechnics = System.currentTimeMillis();
			logger.info("重读生产版本updateTechnics 开始 saveTechnics size:" + saveTechnics.size());
			// 重读生产版本
			ReadManuVersionUtils.updateTechnics(entityName, orderEntryMapRead, saveTechnics, orderentryidList);
			logger.info("重读生产版本updateTechnics，耗时 --------------" + (System.currentTimeMillis() - readManuVersionUtilsupdateTechnics));
		}

		OperateOption create = OperateOption.create();
		// The save runs with ishasright, ignorewarn and ignoreinteraction set to true.
		create.setVariableValue("ishasright", "true");
		create.setVariableValue("ignorewarn", "true");
		create.setVariableValue("ignoreinteraction", "true");

		// om_mfttechnics saves also receive the order bill type om_mftorder and the stock bill
		// type om_mftstock.
		if ("om_mfttechnics".equals(entityName)) {
			create.setVariableValue("orderBillType", "om_mftorder");
			create.setVariableValue("stockBillType", "om_mftstock");
		}

		OperationResult saveOperate = SaveServiceHelper.saveOperate(entityName,
				saveTechnics.toArray(new DynamicObject[saveTechnics.size()]), create);
		if (!saveOperate.isSuccess()) {
			// The error text fills the localized template with the detail that OrderOpUtils
			// extracts from the failed result.
			throw new KDBizException(new ErrorCode(OrderSplitTechnicsHelper.class.getSimpleName(),
					String.format(ResManager.loadKDString("操作失败，保存工序计划异常：%1$s", "OrderSplitTechnicsHelper_1",
							"bd-mpdm-business"), OrderOpUtils.getErrDetail(saveOperate))));
		}
		// The source plans are written with a plain update and are reached only after the save
		// succeeded.
		SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
	}

	private static void executeManftechSplit(String splitSrcType, Set<DynamicObject> manfetchs,
			Set<Object> orderEntrySetIds, Map<Object, List<DynamicObject>> newOrderEntryMap,
			Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> orderEntryMap,
			Map<Object, DynamicObject> loadf7Map, Map<Object, DynamicObject> oldOrderMap,
			Map<Object, DynamicObject> newManftechMap, SplitModel splitModel) {
		// 要更新的工序计划
		List<DynamicObject> updateTechnics = new ArrayList<>(16);
		// Follows the same steps as the overload without a split model: it sums the split
		// quantity, builds a new plan for each entry whose order has isprocedure set, reduces the
		// source plan, rereads, saves and then updates.
		List<DynamicObject> saveTechnics = new ArrayList<>(16);
		Map<Long, DynamicObject> orderEntryMapRead = new HashMap<Long, DynamicObject>(16);
		List<Long> orderentryidList = new ArrayList<Long>(16);
		// 记录下每一条单据分录对应拆分生产订单数量
		Map<Object, BigDecimal> splitbaseqtyMap = new HashMap<>(newOrderEntryMap.size());
		for (DynamicObject manftech : manfetchs) {
			Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
			List<DynamicObject> orderEntrys = newOrderEntryMap.get(mftentryseq);
			for (DynamicObject newOrderEntryObj : orderEntrys) {
				if (!orderEntrySetIds.contains(newOrderEntryObj.getPkValue())) {
					continue;
				}
				// 拆分数量计算
				BigDecimal qty = null == splitbaseqtyMap.get(mftentryseq) ? BigDecimal.ZERO
						: splitbaseqtyMap.get(mftentryseq);
				qty = qty.add(newOrderEntryObj.getBigDecimal("baseqty"));
				splitbaseqtyMap.put(mftentryseq, qty);
				// newOrderMap is keyed by new entry id, and its order must carry a transaction
				// type.
				DynamicObject newOrder = newOrderMap.get(newOrderEntryObj.getPkValue());
				if (!newOrder.getDynamicObject("transactiontype")
						.getBoolean("isprocedure")) {
					continue;
				}
				DynamicObject newManftech = (DynamicObject) OrmUtils
						.clone(newManftechMap.get(manftech.getPkValue().toString()), false, true);
				DynamicObject newTechnicsBill = OrderSplitTechnicsHelper.createOrderSpiltTechnicsBill(newManftech,
						newOrderEntryObj, newOrder, loadf7Map);
				orderentryidList.add((Long) newOrderEntryObj.getPkValue());
				orderEntryMapRead.put((Long) newOrderEntryObj.getPkValue(), newOrderEntryObj);
				if (null != newTechnicsBill) {
					newManftech.set("creator", manftech.get("creator"));
					newManftech.set("createtime", manftech.get("createtime"));
					saveTechnics.add(newTechnicsBill);
				}
			}
			// 更新原来生成的数量
			OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(manftech, orderEntryMap.get(mftentryseq),
					oldOrderMap.get(mftentryseq), splitbaseqtyMap.get(mftentryseq));
			updateTechnics.add(manftech);
		}
		// As in the other overload, the save entity comes from the first new plan, with
		// sfc_manftech used when there is none.
		String entityName = saveTechnics.size() > 0 ? saveTechnics.get(0).getDataEntityType().getName()
				: "sfc_manftech";
		if (StringUtils.equals("mps_scheduleplan", splitSrcType)) {
			long readManuVersionUtilsupdateTechnics = System.currentTimeMillis();
			logger.info("重读生产版本updateTechnics 开始 saveTechnics size:" + saveTechnics.size());
			// 重读生产版本
			ReadManuVersionUtils.updateTechnics(entityName, orderEntryMapRead, saveTechnics, orderentryidList);
			logger.info("重读生产版本updateTechnics，耗时 --------------" + (System.currentTimeMillis() - readManuVersionUtilsupdateTechnics));
		}

		OperateOption create = OperateOption.create();
		create.setVariableValue("ishasright", "true");
		create.setVariableValue("ignorewarn", "true");
		create.setVariableValue("ignoreinteraction", "true");

		if ("om_mfttechnics".equals(entityName)) {
			create.setVariableValue("orderBillType", "om_mftorder");
			create.setVariableValue("stockBillType", "om_mftstock");
		}

		OperationResult saveOperate = SaveServiceHelper.saveOperate(entityName,
				saveTechnics.toArray(new DynamicObject[saveTechnics.size()]), create);
		// On failure nothing is updated and the exception carries the save error detail.
		if (!saveOperate.isSuccess()) {
			throw new KDBizException(new ErrorCode(OrderSplitTechnicsHelper.class.getSimpleName(),
					String.format(ResManager.loadKDString("操作失败，保存工序计划异常：%1$s", "OrderSplitTechnicsHelper_1",
							"bd-mpdm-business"), OrderOpUtils.getErrDetail(saveOperate))));
		}
		SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
	}

	/**
	 * 执行工序计划下推
	 * 
	 * @param manftechs
	 *            要下推的工序计划
	 */
	public static List<DynamicObject> pushBills(DynamicObject[] manftechs) {
		// 工序计划下推规则id
		return pushBills(manftechs, "sfc_manftech", "1377482293601403904");
	}

	// 按照自定义的来源单、规则id下推
	public static List<DynamicObject> pushBills(DynamicObject[] manftechs, String srcManFtech, String ruleId) {
		// Pushes from the given source entity to sfc_manftech with the given rule, with hasRight
		// set to false. A conversion report is built so that doPush can gather the per-bill
		// failure messages.
		PushArgs pushArgs = new PushArgs();
		// 配置PushArgs
		pushArgs.setSourceEntityNumber(srcManFtech);
		pushArgs.setTargetEntityNumber("sfc_manftech");
		pushArgs.setHasRight(false);
		// 自定义转换规则
		pushArgs.setRuleId(ruleId);

		// 生成转换报告
		pushArgs.setBuildConvReport(true);
		List<DynamicObject> targetBillObjs = doPush(pushArgs, "sfc_manftech", manftechs);
		return targetBillObjs;
	}

	/**
	 * 执行委外工序计划下推
	 * 
	 * @param manftechs
	 *            要下推的工序计划
	 */
	public static List<DynamicObject> pushOmBills(DynamicObject[] manftechs) {
		// Uses sfc_manftech as the source and a fixed rule id for the om_mfttechnics target.
		return pushOmBills(manftechs, "sfc_manftech", "1622558870033496064");
	}

	public static List<DynamicObject> pushOmBills(DynamicObject[] manftechs, String srcManFtech, String ruleId) {
		// Same as pushBills except that the target is om_mfttechnics.
		PushArgs pushArgs = new PushArgs();
		// 配置PushArgs
		pushArgs.setSourceEntityNumber(srcManFtech);
		pushArgs.setTargetEntityNumber("om_mfttechnics");
		pushArgs.setHasRight(false);
		// 自定义转换规则
		pushArgs.setRuleId(ruleId);

		// 生成转换报告
		pushArgs.setBuildConvReport(true);
		List<DynamicObject> targetBillObjs = doPush(pushArgs, "om_mfttechnics", manftechs);
		return targetBillObjs;
	}

	private static List<DynamicObject> doPush(PushArgs pushArgs, String entityKey, DynamicObject[] manftechs) {
		// Turns each plan's primary key into a selected row, runs the conversion push and loads
		// the results as the target entity type. Failures are only logged: the caller gets
		// whatever target objects the result holds, possibly none, and no exception is raised
		// here.
		List<ListSelectedRow> needPushRows = new ArrayList<>(10);
		for (DynamicObject manftech : manftechs) {
			// 设置当前行id（主键值）
			ListSelectedRow srcBill = new ListSelectedRow(manftech.getPkValue());
			// 将当前行加入到下推操作参数需下推的行集合中
			needPushRows.add(srcBill);
		}
		// Empty input is only logged; the push still runs with no selected rows.
		if (needPushRows.isEmpty()) {
			logger.info("对应的工序计划没有需要下推的数据。");
		}
		// 设置下推操作的需要下推的行集合
		pushArgs.setSelectedRows(needPushRows);
		// 执行下推
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

		// StringBuilder.append(null) writes the text "null", which is why the text is compared
		// with "null" below; a null message and no report text mean nothing is logged.
		StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			errMessage.append(billReport.getFailMessage());
		}
		if (null != errMessage
				&& !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
			logger.info("下推失败:" + errMessage);
		}
		// Target objects are loaded with BusinessDataReader.loadRefence against the metadata of
		// entityKey, which names the push target.
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityKey);
		// 返回目标数据实体
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		return targetBillObjs;
	}
}
