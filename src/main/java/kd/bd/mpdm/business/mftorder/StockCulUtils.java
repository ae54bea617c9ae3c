/*
 * Splits component lists (stock bills) and records split logs when manufacturing order entries are
 * split into new entries. The generate methods sort new entry ids by whether their bill is
 * pom_mftorder or om_mftorder. They load the old stocks keyed by old order entry id and push those
 * stocks through a conversion rule to get one template stock per old stock. executeStockSplit then
 * clones a template for each new entry in a group, relinks it to the new order, numbers it and
 * saves it, and updates the old stock in place. splitLog builds one log per old entry, with a line
 * per new entry and before-split totals.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 订单拆分时组件清单及拆分日志工具类
 */
public class StockCulUtils {
	/**
	 * Written to only around the batch BOM expansion in executeStockSplit.
	 */
	private static final Log logger = LogFactory.getLog(StockCulUtils.class);

	/**
	 * 生成组件清单
	 *
	 * @param oldOrderEntrySet 原订单分录id
	 * @param newOrderEntryMap 新订单信息
	 */
	public static void generateStockByOrder(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, List<DynamicObject> manftechInfos) {
		String stockName = "pom_mftstock";
		String omStockName = "om_mftstock";
		// Keys of newOrderMap are new entry ids. An entry whose bill is neither entity type falls
		// in neither set, so it gets no stock from either branch below.
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		// 获取新订单分录的id
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		// Old entries that have no stock bill are absent from this map, so they are never split.
		Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, stockName);
		Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
		Map<Long, DynamicObject> omStockMap = new HashMap<>(16);
		// 对原来的订单生成组件清单进行拆分
		for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
			// 原来的订单明细id
			Long mftentryseq = entry.getKey();
			// 新的订单明细
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			// 对不同的生成组件清单分开
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				// The two checks are independent, so one old stock can land in both maps when its
				// new entries are spread across both order types. Both maps serve only as
				// non-empty flags, because the full stockMap is what gets passed on.
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomStockMap.put(mftentryseq, entry.getValue());
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omStockMap.put(mftentryseq, entry.getValue());
				}
			}
		}
		if (!pomStockMap.isEmpty()) {

			// The push covers every old stock in stockMap, not just those with pom entries.
			// executeStockSplit then filters by the id set.
			Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName);
			// A split source other than mps_scheduleplan skips the plan-scope lookup and BOM
			// re-expansion, and applies the plain update path.
			executeStockSplit("pom_mftorder", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, pomOrderEntrySetIds, botpPomStockMap);
		}
		if (!omStockMap.isEmpty()) {
			Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName);
			// The split source passed here is again pom_mftorder, so the om branch follows the
			// same non-plan path as the pom branch.
			executeStockSplit("pom_mftorder", omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
		}
	}

	/**
	 * Same flow as the overload above, except that the old stock entity, the conversion rule ids
	 * and the split source type come from the SplitModel.
	 */
	public static void generateStockByOrder(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
											List<DynamicObject> manftechInfos, SplitModel splitModel) {
		String stockName = "pom_mftstock";
		String omStockName = "om_mftstock";
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		// 获取新订单分录的id
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		// Old stocks are read from the model's stock entity, which also becomes the push source
		// below.
		Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, splitModel.getMftStockEntity());
		Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
		Map<Long, DynamicObject> omStockMap = new HashMap<>(16);
		// 对原来的订单生成组件清单进行拆分
		for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
			// 原来的订单明细id
			Long mftentryseq = entry.getKey();
			// 新的订单明细
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			// 对不同的生成组件清单分开
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomStockMap.put(mftentryseq, entry.getValue());
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omStockMap.put(mftentryseq, entry.getValue());
				}
			}
		}
		if (!pomStockMap.isEmpty()) {
			// Pushes from the model's stock entity into pom_mftstock using the model's pom rule
			// id.
			Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName, splitModel.getMftStockEntity(), splitModel.getPushPomMfStockRuleId());
			// The model's order entity is the split source. Only the value mps_scheduleplan
			// triggers the plan-specific handling.
			executeStockSplit(splitModel.getMforder(), stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, pomOrderEntrySetIds, botpPomStockMap);
		}
		if (!omStockMap.isEmpty()) {
			// The om push uses the model's om rule id. Stocks are still grouped by the om entry
			// ids collected above.
			Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName, splitModel.getMftStockEntity(), splitModel.getPushOmMfStockRuleId());
			executeStockSplit(splitModel.getMforder(), omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
		}
	}

	/**
	 * MPS生成组件清单
	 */
	public static void generateStockByOrderMps(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, List<DynamicObject> manftechInfos) {
		// Variant for plan-sourced splits. It differs from generateStockByOrder only in passing
		// mps_scheduleplan as the split source.
		String stockName = "pom_mftstock";
		String omStockName = "om_mftstock";
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		// 获取新订单分录的id
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		// 获取组件清单
		Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, stockName);
		Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
		Map<Long, DynamicObject> omStockMap = new HashMap<>(16);
		// 对原来的订单生成组件清单进行拆分
		for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
			// 原来的订单明细id
			Long mftentryseq = entry.getKey();
			// 新的订单明细
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			// 对不同的生成组件清单分开
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomStockMap.put(mftentryseq, entry.getValue());
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omStockMap.put(mftentryseq, entry.getValue());
				}
			}
		}

		if (!pomStockMap.isEmpty()) {
			Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName);
			// With mps_scheduleplan, executeStockSplit queries the plan-scope setting and may
			// re-expand the stock from the new BOM.
			executeStockSplit("mps_scheduleplan", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, pomOrderEntrySetIds, botpPomStockMap);
		}
		if (!omStockMap.isEmpty()) {
			Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName);
			executeStockSplit("mps_scheduleplan", omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
		}
	}

	/**
	 * Plan-sourced variant driven by SplitModel. The stock entity and rule ids come from the
	 * model, and the split source stays fixed at mps_scheduleplan.
	 */
	public static void generateStockByOrderMps(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
											   Map<Object, DynamicObject> oldOrderMap, List<DynamicObject> manftechInfos, SplitModel splitModel) {
		String stockName = "pom_mftstock";
		String omStockName = "om_mftstock";
		Set<Object> pomOrderEntrySetIds = new HashSet<>(16);
		Set<Object> omOrderEntrySetIds = new HashSet<>(16);
		// 获取新订单分录的id
		for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
			String entityNo = orderEntry.getValue().getDataEntityType().getName();
			if ("pom_mftorder".equals(entityNo)) {
				pomOrderEntrySetIds.add(orderEntry.getKey());
			} else if ("om_mftorder".equals(entityNo)) {
				omOrderEntrySetIds.add(orderEntry.getKey());
			}
		}
		// 获取组件清单
		Map<Long, DynamicObject> stockMap = getStockMap(oldOrderEntrySet, splitModel.getMftStockEntity());
		Map<Long, DynamicObject> pomStockMap = new HashMap<>(16);
		Map<Long, DynamicObject> omStockMap = new HashMap<>(16);
		// 对原来的订单生成组件清单进行拆分
		for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
			// 原来的订单明细id
			Long mftentryseq = entry.getKey();
			// 新的订单明细
			List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
			// 对不同的生成组件清单分开
			for (DynamicObject newOrderEntry : newOrderEntrys) {
				if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					pomStockMap.put(mftentryseq, entry.getValue());
				}
				if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					omStockMap.put(mftentryseq, entry.getValue());
				}
			}
		}
		if (!pomStockMap.isEmpty()) {
			// Same push as the non-plan model variant. Only the split source passed to
			// executeStockSplit differs.
			Map<Long, DynamicObject> botpPomStockMap = getBotpStockMap(stockMap, stockName, splitModel.getMftStockEntity(), splitModel.getPushPomMfStockRuleId());
			executeStockSplit("mps_scheduleplan", stockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, pomOrderEntrySetIds, botpPomStockMap);
		}
		if (!omStockMap.isEmpty()) {
			Map<Long, DynamicObject> botpOmStockMap = getBotpStockMap(stockMap, omStockName, splitModel.getMftStockEntity(), splitModel.getPushOmMfStockRuleId());
			executeStockSplit("mps_scheduleplan", omStockName, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, stockMap, omOrderEntrySetIds, botpOmStockMap);
		}
	}

	/**
	 * 执行拆分生成组件清单
	 *
	 * @param stockName    组件清单单据名称
	 * @param stockMap         老组件清单
	 * @param botpStockMap     下推的组件清单
	 */
	private static void executeStockSplit(String splitSrcType, String stockName, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
										  List<DynamicObject> manftechInfos, Map<Long, DynamicObject> stockMap,
										  Set<Object> orderEntrySetIds, Map<Long, DynamicObject> botpStockMap) {
		// 要保存的组件清单
		List<DynamicObject> saveStock = new ArrayList<>(16);
		// Old stocks modified in place. They are written with update only after the new stocks
		// save successfully, because a failed save throws first.
		List<DynamicObject> updateStock = new ArrayList<>(16);
		//是否启用计划范围，仅计划订单会用到
		boolean isEnablePlanScope = false;
		// The plan-scope service is called only for plan-sourced splits. It feeds the BOM
		// re-expansion condition further down.
		if(StringUtils.equals("mps_scheduleplan", splitSrcType)){
			isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm","msplan",
					"IPlanScopeService", "isEnablePlanScope", new Object[0]);
		}
		//新订单分录id->订单分录F7数据
		Map<Object, DynamicObject> loadf7Map = new HashMap<>(16);
		// Loads F7 views of the new entries in this group, so orderentryid on each clone is set to
		// a loaded object. An id missing from the result sets the field to null.
		if ("pom_mftstock".equals(stockName)) {
			DynamicObject[] loads = BusinessDataServiceHelper.load("pom_mftorder_f7", "entryseq,srcsplitbillseq,omsrcsplitbillseq", new QFilter[]{new QFilter("id", "in", orderEntrySetIds)});
			for (DynamicObject load : loads) {
				loadf7Map.put(load.getPkValue(), load);
			}
		} else if ("om_mftstock".equals(stockName)) {
			// The om view also loads supplier, which the pom view does not.
			DynamicObject[] loads = BusinessDataServiceHelper.load("om_mftorder_f7", "entryseq,srcsplitbillseq,omsrcsplitbillseq,supplier", new QFilter[]{new QFilter("id", "in", orderEntrySetIds)});
			for (DynamicObject load : loads) {
				loadf7Map.put(load.getPkValue(), load);
			}
		}
		// saveBomStocks and orderList grow together. They hold the stocks to re-expand from BOM
		// and the new orders those stocks belong to.
		List<DynamicObject> saveBomStocks = new ArrayList<>(16);
		List<DynamicObject> orderList = new ArrayList<>(16);
		for (Map.Entry<Long, DynamicObject> objectEntry : stockMap.entrySet()) {
			Object oldOrderEntry = objectEntry.getKey();
			List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
			// The lookup uses the same key as the loop entry. The null check skips keys whose
			// stock value is null.
			DynamicObject oldStock = stockMap.get(oldOrderEntry);
			if (oldStock == null) {
				continue;
			}
			// oldOrderMap is keyed by old entry id, and the old entry is found inside its tree
			// entry collection below.
			DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
			DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
			// 更新原来的组件清单字段
			for (DynamicObject oldEntry : oldEntrys) {
				// Entry primary keys are unique within a bill, so each old stock is updated and
				// queued once. The fifth argument is false here, whereas every new stock below
				// passes true.
				if (oldEntry.getPkValue().equals(oldOrderEntry)) {
					MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(oldOrder, oldEntry, oldStock, true, false, manftechInfos);
					updateStock.add(oldStock);
				}
			}

			// Every new entry split from this old entry that belongs to the current group gets its
			// own copy of the same pushed template.
			for (DynamicObject newOrderEntry : newOrderEntryList) {
				if (orderEntrySetIds.contains(newOrderEntry.getPkValue())) {
					// 下推生成的组件清单
					DynamicObject orderStockBotp = botpStockMap.get(oldStock.getPkValue());
					// 复制下推的组件清单并清空主键
					DynamicObject orderStock = (DynamicObject) OrmUtils.clone(orderStockBotp, false, true);
					//单据状态设为暂存
					orderStock.set("billstatus", "A");
					Object orderEntryid = newOrderEntry.getPkValue();
					DynamicObject newOrder = newOrderMap.get(orderEntryid);
					// The new order's transaction type supplies the stock's transaction type, the
					// stock-material status and the versionreq flag.
					DynamicObject trans =  newOrder.getDynamicObject("transactiontype");
					//写入订单关联字段
					orderStock.set("orderid", newOrder.getPkValue().toString());
					orderStock.set("orderentryid",loadf7Map.get(orderEntryid));
					// om stocks always take the new order's transaction type. pom stocks take it
					// only when the old stock was an om stock, and otherwise keep the pushed
					// value.
					if ("om_mftstock".equals(stockName)){
						orderStock.set("transactiontypeid", trans);
					} else if("om_mftstock".equals(oldStock.getDynamicObjectType().getName()) && "pom_mftstock".equals(stockName)){
						//原组件清单为委外组件清单时同步事务类型
						orderStock.set("transactiontypeid", trans);
					}
					//拆单时判断BOM是否有变化
					DynamicObject oldbom = orderStock.getDynamicObject("bomid");
					DynamicObject newbom =  newOrderEntry.getDynamicObject("bomid");
					// Missing BOMs become "0" so that a null BOM compares as a value. For example,
					// old null and new BOM 123 give "0" vs "123", which counts as a BOM change.
					String oldbomid=oldbom==null?"0":oldbom.getPkValue().toString();
					String newbomid=newbom==null?"0":newbom.getPkValue().toString();
					// The new entry's BOM overwrites the stock's BOM after the comparison values
					// have been captured.
					orderStock.set("bomid", newbom);
					//组件清单材料状态
					String stockmaterials = trans.getString("stockmaterials");
					DynamicObjectCollection stockEntrys = orderStock.getDynamicObjectCollection("stockentry");
					DynamicObjectCollection oldStockEntrys = oldStock.getDynamicObjectCollection("stockentry");
					//原组件清单明细分录无数据，去除下推的分录
					if(CollectionUtils.isEmpty(oldStockEntrys) && CollectionUtils.isNotEmpty(stockEntrys)){
						stockEntrys.clear();
						orderStock.set("stockentry", stockEntrys);
					}
					// 清空执行数量
					clearQty(stockEntrys);
					//按拆分来源处理
					if(StringUtils.equals("mps_scheduleplan", splitSrcType)){
						//计划单
						boolean versionreq = trans.getBoolean("versionreq");
						// BOM变更、材料状态为A且版本需要或启用计划范围时按BOM重新展开
						if (!oldbomid.equals(newbomid) && "A".equals(stockmaterials) && (versionreq || isEnablePlanScope)) {
							MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true, manftechInfos);
							saveBomStocks.add(orderStock);
							orderList.add(newOrder);
							// Entries are cleared after the update so that BOM expansion rebuilds
							// them. With no entries, the link loop below does nothing and the
							// header link row is written instead.
							stockEntrys.clear();
						} else {
							MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true, manftechInfos);
							//清除所有的上游单据联查关系
							for (DynamicObject stockEntry : stockEntrys) {
								DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
								linkRows.clear();
							}
						}
					} else{
						//非计划来源直接更新
						MPDMMftGenStocksUtils.updateStock4ManuChangeBillChange(newOrder, newOrderEntry, orderStock, true, true, manftechInfos);
						//清除所有的上游单据联查关系
						for (DynamicObject stockEntry : stockEntrys) {
							DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
							linkRows.clear();
						}
					}
					// 追加所有的上游单据联查关系
					String sourceBillType = newOrder.getDynamicObjectType().getName();
					TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(sourceBillType, sourceBillType);
					for (DynamicObject stockEntry : stockEntrys) {
						DynamicObjectCollection linkRows = stockEntry.getDynamicObjectCollection("stockentry_lk");
						// The collection is cleared just before the check, so the check always
						// passes and each entry ends up with exactly one link row to the new
						// entry.
						linkRows.clear();
						if (linkRows.isEmpty()) {
							DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
							linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());// 源单表id
							linkRow.set("stockentry_lk_sbillid", orderStock.get("orderid"));// 源单单据内码
							linkRow.set("stockentry_lk_sid", orderEntryid);// 源单分录id
							linkRows.add(linkRow);
						}
					}
					//无明细分录时写入表头联查关系
					if(stockEntrys.isEmpty()){
						DynamicObjectCollection linkRows = orderStock.getDynamicObjectCollection("billhead_lk");
						linkRows.clear();
						DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
						linkRow.set("billhead_lk_stableid", srcTableDefine.getTableId());// 源单表id
						linkRow.set("billhead_lk_sbillid", orderStock.get("orderid"));// 源单单据内码
						linkRow.set("billhead_lk_sid", orderEntryid);// 源单分录id
						linkRows.add(linkRow);
					}
					// 按编码规则生成单号
					String number = MPDMMftGenStocksUtils.getAutoNumber(orderStock, orderStock.getDynamicObject("org").getPkValue().toString(), stockName);
					if (number == null) {
						// Fallback when no coding rule yields a number: new entry id 1001 gives
						// the bill number mo_1001.
						number = "mo_" + orderEntryid;
					}
					orderStock.set("billno", number);
					// 加入待保存列表
					saveStock.add(orderStock);
				}
			}
		}
		// All queued stocks are expanded in one batch after the loop, using base data gathered
		// from their orders for this stock entity.
		if (saveBomStocks.size() > 0) {
			logger.info("拆分更新组件清单按bom展开开始。");
			// 基础数据加载工具
			OrderBaseData baseData = new OrderBaseData();
			CreateStockUtils.putOrderMap(orderList, baseData, stockName);
			CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
			logger.info("拆分更新组件清单按bom展开结束。");
		}
		// 更新父虚拟件物料id
		MPDMMftGenStocksUtils.updateRepPid(saveStock);
		CreateStockByBomUtils.setPStockEntryId(saveStock);

		// The save skips the permission check, warnings and interactive prompts, so it can run
		// without a user on screen.
		OperateOption create = OperateOption.create();
		create.setVariableValue("ishasright", "true");
		create.setVariableValue("ignorewarn", "true");
		create.setVariableValue("ignoreinteraction", "true");
		// New stocks are saved under the current group's stock entity, which is the push target.
		OperationResult saveOperate = SaveServiceHelper.saveOperate(stockName, saveStock.toArray(new DynamicObject[saveStock.size()]), create);
		// On failure the save's error details are formatted into the message and a KDBizException
		// is thrown. The old stocks are then left unupdated.
		if (!saveOperate.isSuccess()) {
			String info = String.format(ResManager.loadKDString("操作失败，保存组件清单异常。", "StockCulUtils_0", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(saveOperate));
			throw new KDBizException(new ErrorCode("AutoGenerateStock3", info), new Object[0]);
		}
		SaveServiceHelper.update(updateStock.toArray(new DynamicObject[0]));
	}

	/**
	 * 下推生成组件清单
	 *
	 * @param stockMap  老组件清单
	 * @param stockName 下推获取的单据
	 * @return 获取下推的组件清单
	 */
	private static Map<Long, DynamicObject> getBotpStockMap(Map<Long, DynamicObject> stockMap, String stockName) {
		// The source entity is fixed at pom_mftstock. The target entity picks one of two fixed
		// conversion rule ids.
		if("om_mftstock".equals(stockName)){
			return getBotpStockMap(stockMap, stockName, "pom_mftstock", "1624523645537844224");
		}else {
			return getBotpStockMap(stockMap, stockName, "pom_mftstock", "1381168837650661376");
		}
	}

	/**
	 * 下推生成组件清单
	 *
	 * @param stockMap  老组件清单
	 * @param stockName 下推获取的单据
	 * @return 获取下推的组件清单
	 */
	private static Map<Long, DynamicObject> getBotpStockMap(Map<Long, DynamicObject> stockMap, String stockName, String srcStockname, String ruleId) {
		// Pushes every non-null old stock in one conversion call and returns the generated bills
		// keyed by their source bill id.
		Map<Long, DynamicObject> botpStockMap = new HashMap<>(16);
		PushArgs pushArgs = new PushArgs();
		// 源单
		pushArgs.setSourceEntityNumber(srcStockname);
		// 目标单
		pushArgs.setTargetEntityNumber(stockName);
		// 已有权限
		pushArgs.setHasRight(true);
		// 单据转换规则id
		pushArgs.setRuleId(ruleId);
		// A conversion report is built so that a failed push can be turned into a message by
		// getErrByRes.
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> needPushRows = new ArrayList<>(16);
		for (Map.Entry<Long, DynamicObject> m : stockMap.entrySet()) {
			// Null stock values are skipped. An empty selection still goes to the push call.
			if (m.getValue() != null) {
				ListSelectedRow srcBill = new ListSelectedRow(m.getValue().getPkValue());
				needPushRows.add(srcBill);
			}
		}
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockName);
		if (!pushResult.isSuccess()) {
			// A failed push throws, so the caller never gets a partial map.
			throw new KDBizException(new ErrorCode("StockAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
		} else {
			// Targets are loaded with reference data filled in. If two targets share a source id,
			// the later one overwrites the earlier one.
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
			for (DynamicObject targetBillObj : targetBillObjs) {
				botpStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
			}
		}
		return botpStockMap;
	}

	/**
	 * Zeroes eight executed-quantity fields on each entry in place. An empty collection is left
	 * unchanged.
	 */
	private static void clearQty(DynamicObjectCollection stockEntrys) {
		for (DynamicObject stockEntry : stockEntrys) {
			stockEntry.set("actissueqty", BigDecimal.ZERO);
			stockEntry.set("useqty", BigDecimal.ZERO);
			stockEntry.set("rejectedqty", BigDecimal.ZERO);
			stockEntry.set("feedingqty", BigDecimal.ZERO);
			stockEntry.set("allotqty", BigDecimal.ZERO);
			stockEntry.set("scrapqty", BigDecimal.ZERO);
			stockEntry.set("wipqty", BigDecimal.ZERO);
			stockEntry.set("outqty", BigDecimal.ZERO);
		}
	}

	/**
	 * 生成拆分日志
	 *
	 * @param oldOrderEntrySet 原分录信息
	 * @param newOrderEntryMap 新分录信息
	 */
	public static void splitLog(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, Map<Object, Map<String, Object>> splitMap) {
		// Convenience overload that uses the split model for pom_mftorder.
		SplitModel splitModel = OrderSplitFactory.getSplitModel("pom_mftorder");
		splitLog(oldOrderEntrySet, newOrderEntryMap, newOrderMap, oldOrderMap, splitMap, splitModel);
	}

	/**
	 * 生成拆分日志
	 *
	 * @param oldOrderEntrySet 原分录信息
	 * @param newOrderEntryMap 新分录信息
	 */
	public static void splitLog(Set<Object> oldOrderEntrySet, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap, Map<Object, Map<String, Object>> splitMap, SplitModel splitModel) {
		// The ORM instance creates both log headers and log lines, which lets getNewDynamicObject
		// build them from entity names.
		ORM orm = ORM.create();
		List<DynamicObject> splitLogs = new ArrayList<>(16);
		// Stays null when queryBookDate returns no product-org entry, and begin book dates are
		// then left null. The inventory-org map is never filled in this method.
		Map<Long, Date> productOrgAndBookDateMap = null;// 生产组织与开始投料时间
		Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);// 库存组织与开始投料时间
		// Book dates are looked up once for all new orders, against the model's order entity.
		Map<String, Map<Long, Date>> bookdates = queryBookDate(newOrderMap, splitModel.getMforder());
		if (bookdates != null) {
			productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
		}
		// 逐条原分录生成拆分日志
		for (Object oldOrderEntry : oldOrderEntrySet) {
			// 新建拆分日志
			DynamicObject splitLog = CreateStockUtils.getNewDynamicObject(splitModel.getSplitLogName(), orm);
			DynamicObject oldOrder = oldOrderMap.get(oldOrderEntry);
			DynamicObjectCollection oldEntrys = oldOrder.getDynamicObjectCollection("treeentryentity");
			// Before-split totals start at zero. They are seeded with the old entry's remaining
			// quantity and then increased by each split quantity.
			BigDecimal befsplitqty = BigDecimal.ZERO;
			BigDecimal befsplitbaseqty = BigDecimal.ZERO;
			BigDecimal befauxptyqty = BigDecimal.ZERO;
			Object oldbeginBookdate = null; // 开始投料日期
			// Fields are copied only from the matching entry. If none matches, the log keeps
			// default values and the totals grow from zero.
			for (DynamicObject oldEntry : oldEntrys) {
				if (oldEntry.getPkValue().equals(oldOrderEntry)) {
					splitLog.set("orderentryid", oldOrderEntry);
					splitLog.set("material", oldEntry.get("material"));

					splitLog.set("materielmasterid", oldEntry.get("materielmasterid"));
					splitLog.set("unit", oldEntry.get("unit"));
					// After the split, the old entry's current quantity is what remains on it. For
					// example, an old entry with 40 left and two new entries of 30 give
					// aftsplitqty 40 and befsplitqty 100.
					splitLog.set("aftsplitqty", oldEntry.get("qty"));
					befsplitqty = oldEntry.getBigDecimal("qty");

					splitLog.set("baseunit", oldEntry.get("baseunit"));
					splitLog.set("aftsplitbaseqty", oldEntry.get("baseqty"));
					befsplitbaseqty = oldEntry.getBigDecimal("baseqty");
					splitLog.set("auxptyunit", oldEntry.get("auxptyunit"));
					splitLog.set("aftauxptyqty", oldEntry.get("auxptyqty"));
					befauxptyqty = oldEntry.getBigDecimal("auxptyqty");
					oldbeginBookdate = oldEntry.get("beginbookdate");
				}
			}
			splitLog.set("orderid", oldOrder.getPkValue());
			splitLog.set("orderno", oldOrder.get("billno"));
			splitLog.set("org", oldOrder.get("org"));
			splitLog.set("orderstatus", oldOrder.get("billstatus"));
			// A single timestamp per log serves as the creation time and as the reference time for
			// the book-date comparison.
			Date createtime = TimeServiceHelper.now();
			splitLog.set("createtime", createtime);
			splitLog.set("creator", UserServiceHelper.getCurrentUser("id"));
			List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(oldOrderEntry);
			// Each new entry split from the old entry becomes one log line. The same billentry
			// collection is fetched on every pass.
			for (DynamicObject newOrderEntry : newOrderEntryList) {
				DynamicObjectCollection logEntrys = splitLog.getDynamicObjectCollection("billentry");
				DynamicObject logEntry = CreateStockUtils.getNewDynamicObject(splitModel.getSplitLogName() + ".billentry", orm);
				DynamicObject newOrder = newOrderMap.get(newOrderEntry.getPkValue());
				logEntry.set("torderno", newOrder.get("billno"));
				logEntry.set("torderid", newOrder.getPkValue());
				// The new order's entity type decides which reference field holds the new entry
				// id.
				if (newOrder.getDataEntityType().getName().equals("pom_mftorder")) {
					logEntry.set("torderentryid", newOrderEntry.getPkValue());
				} else if (newOrder.getDataEntityType().getName().equals("om_mftorder")) {
					logEntry.set("tomorderentryid", newOrderEntry.getPkValue());
				}

				logEntry.set("splitqty", newOrderEntry.get("qty"));
				logEntry.set("splitbaseqty", newOrderEntry.get("baseqty"));
				logEntry.set("splitauxptyqty", newOrderEntry.get("auxptyqty"));
				// splitMap is optional and keyed by new entry id. Only the reason's primary key is
				// stored on the line.
				if (null != splitMap) {
					Map<String, Object> tempMap = splitMap.get(newOrderEntry.getPkValue());
					if (null != tempMap) {
						DynamicObject reason = (DynamicObject) tempMap.get("splitreason");
						if (null != reason) {
							logEntry.set("splitreason", reason.getPkValue());
						}
					}
				}
				// The new entry's quantities are added to the running totals after the old entry's
				// remaining quantity was seeded above.
				befsplitqty = newOrderEntry.getBigDecimal("qty").add(befsplitqty);
				befsplitbaseqty = newOrderEntry.getBigDecimal("baseqty").add(befsplitbaseqty);
				befauxptyqty = newOrderEntry.getBigDecimal("auxptyqty").add(befauxptyqty);
				Date beginBookDate = null;
				// A begin book date is computed only when the old entry had one and product-org
				// dates were found. Otherwise the line's date stays null.
				if (oldbeginBookdate != null) {
					DynamicObject mainProductEntry = OrderCommonService.matchEntryInfo(newOrderEntry, newOrder.getDynamicObjectCollection("treeentryentity"));
					if (productOrgAndBookDateMap != null && maxInvOrgAndBookDateMap != null) {
						beginBookDate = OrderBookDateService.queryBookDateWithCompare(newOrder, mainProductEntry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, createtime, null, false, null, false);
					}
				}
				logEntry.set("beginbookdate", beginBookDate);
				logEntrys.add(logEntry);
			}
			splitLog.set("befsplitqty", befsplitqty);
			splitLog.set("befsplitbaseqty", befsplitbaseqty);
			splitLog.set("befauxptyqty", befauxptyqty);
			splitLogs.add(splitLog);
		}
		// All logs are saved in one call after the loop, so an exception midway saves none of
		// them.
		SaveServiceHelper.save(splitLogs.toArray(new DynamicObject[0]));
	}

	/**
	 * 根据源单查询组织的开始投料日期
	 */
	private static Map<String, Map<Long, Date>> queryBookDate(Map<Object, DynamicObject> newOrderMap, String srcOrderName) {
		// Returns an empty map when no new entries exist or no manufacturing bills are found.
		// Callers check for null and for a missing key.
		Map<String, Map<Long, Date>> bookDateMap = new HashMap<>(16);
		Set<Long> orderEntryIds = new HashSet<>(10);
		String entityType = "pom_mftorder";
		// Collects the ids of all tree entries across every new order, skipping null bills and
		// null entries.
		for (Map.Entry<Object, DynamicObject> item : newOrderMap.entrySet()) {
			DynamicObject orderBill = item.getValue();
			if (null != orderBill) {
				entityType = orderBill.getDataEntityType().getName();
				DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject orderEntry : orderEntrys) {
					if (null != orderEntry) {
						orderEntryIds.add(orderEntry.getLong("id"));
					}
				}
			}
		}
		if (!orderEntryIds.isEmpty()) {
			// The manufacturing bills are queried by the collected entry ids under the given order
			// entity, and org dates are built only when at least one bill comes back.
			DynamicObject[] manuBills = OrderCommonService.queryManuBills(orderEntryIds, srcOrderName);
			if (manuBills != null && manuBills.length > 0) {
				bookDateMap = OrderBookDateService.makeupOrgDates(orderEntryIds, manuBills);
			}
		}
		return bookDateMap;
	}

	/**
	 * 获取组件清单映射
	 *
	 * @param stockName     组件清单名称
	 */
	private static Map<Long, DynamicObject> getStockMap(Set<Object> oldOrderEntry, String stockName) {
		// 查询订单的生成组件单
		DynamicObject[] stockDyms = BusinessDataServiceHelper.load(stockName,
				selectStockProperties(stockName),
				new QFilter[]{new QFilter("orderentryid", "in", oldOrderEntry)});
		// 订单分录id->组件清单
		Map<Long, DynamicObject> stockMap = new HashMap<>(16);
		// The key is the referenced order entry's primary key cast to Long. If two stocks
		// reference the same entry, the later one wins.
		for (DynamicObject stockDym : stockDyms) {
			stockMap.put((Long) stockDym.getDynamicObject("orderentryid").getPkValue(), stockDym);
		}
		return stockMap;
	}

	/**
	 * 查询组件清单字段
	 *
	 * @param stockName 单据名
	 * @return 查询字段
	 */
	public static String selectStockProperties(String stockName) {
		// Builds a comma-separated select list: id, the entry link fields, the header fields, and
		// then the entry fields prefixed with stockentry. A header field f and an entry field g
		// give "id,stockentry_lk,…,stockentry_lk_sid,f,stockentry.g".
		StringBuilder sb = new StringBuilder("id,");

		// 关联单据字段
		sb.append("stockentry_lk,");
		sb.append("stockentry_lk_stableid,");
		sb.append("stockentry_lk_sbillid,");
		sb.append("stockentry_lk_sid");

		// The field sets come from StockChangeUtils for the entity name derived from stockName.
		// Their order follows the returned sets.
		Set<String> stockFields = StockChangeUtils.getAllStockFields(StockChangeUtils.getEntityName(1,3, stockName));
		for (String fields : stockFields) {
			sb.append(",");
			sb.append(fields);
		}

		Set<String> stockEntryFields = StockChangeUtils.getAllStockEentryFields(StockChangeUtils.getEntityName(1,3,stockName));
		for (String stockField : stockEntryFields) {
			sb.append(",");
			sb.append("stockentry");
			sb.append(".");
			sb.append(stockField);
		}
		return sb.toString();
	}

	/**
	 * Loads pom stocks for the given entries with just three entry quantity fields and
	 * orderentryid.
	 */
	public static DynamicObject[] queryStocks(Set<Long> orderEntryIds) {
		QFilter filters = new QFilter("orderentryid", "in", orderEntryIds);
		String selectProperties = "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderentryid";
		DynamicObject[] stockBillcol = BusinessDataServiceHelper.load("pom_mftstock", selectProperties, filters.toArray());
		return stockBillcol;
	}

	/**
	 * Linear search that returns the first stock whose order entry id equals the argument. Null
	 * bills and null entry references are skipped, and null is returned when nothing matches.
	 */
	public static DynamicObject matchStockBill(DynamicObject[] stockBillcol, long mftorderEntryId) {
		DynamicObject result = null;
		for (DynamicObject stockBill : stockBillcol) {
			if (null != stockBill && null != stockBill.getDynamicObject("orderentryid") && stockBill.getDynamicObject("orderentryid").getLong("id") == mftorderEntryId) {
				result = stockBill;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true for any argument, including null.
	 */
	@Deprecated
	public static boolean canAllSplitFlag(DynamicObject stockBill) {
		return true;
	}

	/**
	 * Same query as queryStocks, but against om_mftstock.
	 */
	public static DynamicObject[] queryOmStocks(Set<Long> orderEntryIds) {
		QFilter filters = new QFilter("orderentryid", "in", orderEntryIds);
		String selectProperties = "stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,orderentryid";
		DynamicObject[] stockBillcol = BusinessDataServiceHelper.load("om_mftstock", selectProperties, filters.toArray());
		return stockBillcol;
	}

}
