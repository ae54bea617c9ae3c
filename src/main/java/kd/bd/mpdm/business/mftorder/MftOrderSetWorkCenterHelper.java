/*
 * When a manufacturing order row gets a new work center, recomputes that row's manufacturing
 * version, scheduler, BOM and process route. setWorkCenter writes the work center first, so that
 * setManuVersion can use it as a filter. setManuVersion picks the matching version with the latest
 * begin date and fills only an empty work center and scheduler. setBomAndProcessRoute then reads
 * the "manuversion" that step left on the row. For product type "C" it checks the version's BOM
 * type and route, clearing the version if a check fails, and otherwise copies the enabled BOM and
 * route before re-selecting the BOM by expand date.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderSetWorkCenterHelper {

	/**
	 * entryIndex must be a valid position in "treeentryentity"; the helpers change only that row,
	 * apart from reading org and transaction type from the bill.
	 */
	public void setWorkCenter(DynamicObject bill, int entryIndex, DynamicObject workCenter) {
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("treeentryentity");
		DynamicObject changedRow = entry.get(entryIndex);
		changedRow.set("workcenter", workCenter);
		setManuVersion(bill, changedRow);
		setBomAndProcessRoute(bill, changedRow);

	}

	private void setManuVersion(DynamicObject bill, DynamicObject row) {
		// 根据组织、物料、数量、扩展日和工作中心过滤制造版本，按生效日期倒序后取首个制造版本。
		DynamicObject org = bill.getDynamicObject("org");
		DynamicObject materialDyn = row.getDynamicObject("material");
		BigDecimal qtyDec = row.getBigDecimal("qty");
		if (qtyDec == null) {
			qtyDec = BigDecimal.ZERO;
		}
		Date expBomDat = row.getDate("expendbomtime");
		DynamicObject workCenterDyn = row.getDynamicObject("workcenter");
		List<QFilter> qfList = new ArrayList<>(16);
		// With no material or a zero or null quantity, nothing is changed, so the old manuversion
		// stays and is still used by setBomAndProcessRoute.
		if (materialDyn != null && qtyDec.compareTo(BigDecimal.ZERO) != 0) {
			QFilter orgFil = BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", org.getLong("id"));
			qfList.add(orgFil);
			qfList.add(new QFilter("status", "=", "C"));
			qfList.add(new QFilter("enable", "=", "1"));
			qfList.add(new QFilter("material", "=", materialDyn.get("id")));
			qfList.add(new QFilter("beginqty", "<=", qtyDec));
			qfList.add(new QFilter("endqty", ">=", qtyDec));
			qfList.add(new QFilter("begindate", "<=", expBomDat));
			qfList.add(new QFilter("enddate", ">=", expBomDat));
			// Without a work center the search covers all work centers, and the chosen version
			// then supplies one.
			if (workCenterDyn != null) {
				qfList.add(new QFilter("workcenter", "=", workCenterDyn.get("id")));
			}
			List<Object> manuIds = manuVerSetIds(qfList);
			// Only the first id is used, which after the descending sort is the version with the
			// latest begindate.
			if (manuIds.size() != 0) {
				Object mId = manuIds.get(0);
				DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(mId, "pdm_manuversion");
				// 工作中心有值则不动；没值则取制造版本上的工作中心。
				DynamicObject workCenter = row.getDynamicObject("workcenter");
				if (workCenter == null) {
					DynamicObject dynWorkCenter = (DynamicObject) version.get("workcenter");
					row.set("workcenter", dynWorkCenter);
				}

				// 计划员有值则不动；没值则取制造版本上的计划员，制造版本上也没有时取物料上的计划员。
				DynamicObject scheduler = row.getDynamicObject("scheduler");
				if (scheduler == null) {
					if (version.get("person") != null) {
						DynamicObject dynScheduler = (DynamicObject) version.get("person");
						row.set("scheduler", dynScheduler);
					} else {
						setSchedulerForPropChange(row);
					}
				}
				row.set("manuversion", version);
			} else {
				// Unlike the branch above, this can replace an existing scheduler, because
				// setSchedulerForPropChange does not check whether one is already set.
				setSchedulerForPropChange(row);
				row.set("manuversion", null);
			}
		}
	}

	private List<Object> manuVerSetIds(List<QFilter> qfList) {

		QFilter[] qFilters = qfList.toArray(new QFilter[0]);
		List<Object> manuIds = new ArrayList<>(16);

		DataSet manuDataSet = QueryServiceHelper.queryDataSet("query_pdm_manuversion", "pdm_manuversion",
				"id,begindate", qFilters, null);

		// Descending order makes the most recently effective version come first; for example,
		// begin dates of the 1st and the 10th of a month give the 10th first.
		DataSet finalDataSet = manuDataSet.orderBy(new String[] { "begindate desc" });

		finalDataSet.copy().forEach(row -> manuIds.add(row.get("id")));

		return manuIds;

	}

	/**
	 * Sets the scheduler from the material's person whenever there is one, even over an existing
	 * value; otherwise the row is left as it is.
	 */
	private void setSchedulerForPropChange(DynamicObject row) {
		DynamicObject materialManu = row.getDynamicObject("material");
		if (materialManu != null && materialManu.get("person") != null) {
			DynamicObject person = (DynamicObject) materialManu.get("person");
			row.set("scheduler", person);
		}
	}

	private void setBomAndProcessRoute(DynamicObject bill, DynamicObject row) {
		DynamicObject manuVersion = row.getDynamicObject("manuversion");
		if (manuVersion != null) {
			String type = row.getString("producttype");
			// Rows whose product type is not "C" keep their version, and their BOM and route are
			// left unchanged.
			if (!StringUtils.equals("C", type)) {
				return;
			}
			DynamicObject loadSingle = MsManuVersionQueryHelper.getDataCacheByID(manuVersion.getPkValue());
			DynamicObject versionBom = (DynamicObject) loadSingle.get("bom");
			DynamicObject versionProcessRoute = (DynamicObject) loadSingle.get("processroute");
			DynamicObject material = row.getDynamicObject("material");
			DynamicObject org = bill.getDynamicObject("org");
			// 获取版本下的bom，校验BOM的BOM类型在事务类型对应BOM要求的BOM类型内
			if (checkManuVersionBOMType(bill, versionBom) == false) {
				row.set("manuversion", null);
				return;
			}
			// 校验制造版本的工艺路线满足组织、审核状态及物料/物料控制组的适用范围
			DynamicObject route = (DynamicObject) loadSingle.get("processroute");
			QFilter routeQfilter = getProcessRouteFilter(material, org);
			if (checkManuVersionRoute(route, routeQfilter) == false) {
				row.set("manuversion", null);
				return;
			}
			// A disabled BOM ("enable" not "1") clears bomid, while a failed lookup leaves it
			// unchanged.
			DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
			if (null != bom) {
				String bomEnable = bom.getString("enable");
				if (StringUtils.equals("1", bomEnable)) {
					row.set("bomid", bom);
				} else {
					row.set("bomid", null);
				}
			}
			DynamicObject processRoute = MsProcessRouteQueryHelper.getDataCacheByID(versionProcessRoute.get("id"));
			if (null != processRoute) {
				String processrouteEnable = processRoute.getString("enable");
				if (StringUtils.equals("1", processrouteEnable)) {
					// route and versionProcessRoute are both read from the version's
					// "processroute" field, so the enabled check and the value written refer to
					// the same route.
					row.set("processroute", route);
				} else {
					row.set("processroute", null);
				}
			}
			// 单据上根据扩展日查询一个有效的ECN版本
			DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
			// The BOM found by expand date replaces the bomid set above, and it may be null.
			setECNVersionByExpandDate(bill, row, mftmaterial.getDynamicObject("masterid"), loadSingle);
		}
	}

	private boolean checkManuVersionBOMType(DynamicObject bill, DynamicObject versionBom) {
		DynamicObject transtype = bill.getDynamicObject("transactiontype");
		DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
		DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
		// A transaction type with no BOM types rejects every version.
		if (CollectionUtils.isEmpty(transbomtypes)) {
			return false;
		}
		DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
		DynamicObject bomtype = bomload.getDynamicObject("type");
		// True only when the BOM has a type and that type's id is among the ids of the transaction
		// type's BOM types.
		return bomtype != null
				&& MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains((Long) bomtype.getPkValue()) ? true
						: false;
	}

	private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
		QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
		// The version's route passes only if a "pdm_route" record both has its id and meets the
		// org, status and applicability filter.
		return QueryServiceHelper.exists("pdm_route", new QFilter[] { qFilter, routeFilter });

	}

	/**
	 * Builds org visibility AND status "C" AND (type A for this material OR type B in the
	 * material's control groups OR type C). For example, a material with two control groups
	 * matches type A routes for itself, type B routes for either group, and any type C route.
	 */
	private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
		QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
		// 适用范围：A 指定物料，B 指定物料控制组，C 不限
		QFilter typeA = new QFilter("processtype", "=", "A");
		QFilter typeB = new QFilter("processtype", "=", "B");
		QFilter typeC = new QFilter("processtype", "=", "C");
		mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
		DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
		QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
		DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
		List<Long> grouplist = new ArrayList<Long>();
		for (DynamicObject group : materialgroup) {
			grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
		}
		// The filter is built in place on result and statusFilter; the return values of the later
		// or and and calls are not used.
		QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
		QFilter statusFilter = typeA.and(materialFilter);
		// The group clause is added only when the material has control group entries.
		if (grouplist.size() > 0) {
			statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
		}
		statusFilter.or(typeC);
		result.and(statusFilter);
		return result;
	}

	private void setECNVersionByExpandDate(DynamicObject bill, DynamicObject row, DynamicObject pkmaterial,
			DynamicObject manuversion) {
		Date expendbomtime = row.getDate("expendbomtime");
		// A missing expand date falls back to the current time when choosing the BOM.
		if (expendbomtime == null) {
			expendbomtime = new Date();
		}
		DynamicObject org1 = bill.getDynamicObject("org");
		DynamicObject transactiontype = bill.getDynamicObject("transactiontype");

		Set<Long> bomTypeIDSet = null;
		// BOM type ids come from the bill's transaction type object by "fbasedataid_id"; the set
		// stays null when there is no transaction type or it has no BOM types.
		if (transactiontype != null) {
			DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				bomTypeIDSet = new HashSet<>(16);
				for (DynamicObject dyn : bomtypes) {
					bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
				}
			}
		}
		String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
		String orderByStr = "";
		DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org1.getLong("id"), manuversion, bomTypeIDSet,
				expendbomtime, selectProperties, orderByStr);
		// Always overwrites bomid, with null when the cache lookup finds no BOM.
		row.set("bomid", bom);

	}
}
