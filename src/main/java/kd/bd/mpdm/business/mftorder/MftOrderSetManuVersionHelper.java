/*
 * Picks a process version (a `pdm_manuversion` record) for production order entry rows and copies
 * related values onto the row. A version matches when it is visible to the production
 * organization, has status "C", is enabled, is for the row's material, its quantity range holds
 * the row quantity, its date range holds the BOM expansion date and, if the row has one, its work
 * center matches. Matching ids are sorted so the latest effective version comes first. When a
 * version is applied, the scheduler is taken from the row, then from the version, then from the
 * material. The batch method loads candidate versions for many orders in one query, and the
 * property-change method does the same work on a form data model.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Has no fields, so each method works only on its arguments and the services it calls.
 */
public class MftOrderSetManuVersionHelper {
    /**
     * 构建工艺版本筛选条件
     * 
     * @param typename 实体名称
     * @param entry 分录
     * @param org 生产组织
     * @return
     */
    public List<QFilter> getManuVersionFilters(String typename, DynamicObject entry,
        DynamicObject org) {
        // Entry values are read for any typename, but filters are built only for the two order
        // entity types; for any other type the list comes back empty.
        DynamicObject materialManu = (DynamicObject)entry.get("material");
        BigDecimal qtyManu = (BigDecimal)entry.get("qty");
        Date bomManu = (Date)entry.get("expendbomtime");
        DynamicObject workCenterManu = (DynamicObject)entry.get("workcenter");
        List<QFilter> qfList = new ArrayList<QFilter>(16);
        if ("pom_mftorder".equals(typename) || "om_mftorder".equals(typename)) {
            // Limits versions to those the organization may use under the base data control
            // strategy of `pdm_manuversion`.
            QFilter orgFil = BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", org.getLong("id"));
            qfList.add(orgFil);
            qfList.add(new QFilter("status", "=", "C"));
            qfList.add(new QFilter("enable", "=", "1"));
            qfList.add(new QFilter("material", "=", materialManu.get("id")));
            // Both quantity bounds are inclusive: a quantity of 50 matches a version with range 1
            // to 100, and also one with range 50 to 50.
            qfList.add(new QFilter("beginqty", "<=", qtyManu));
            qfList.add(new QFilter("endqty", ">=", qtyManu));
            // The full BOM expansion timestamp is compared here, whereas `propChangeFieldsSet`
            // widens it to whole-day bounds.
            qfList.add(new QFilter("begindate", "<=", bomManu));
            qfList.add(new QFilter("enddate", ">=", bomManu));
            // With no work center on the row, no work center condition is added, so versions with
            // any work center qualify.
            if (workCenterManu != null) {
                qfList.add(new QFilter("workcenter", "=", workCenterManu.get("id")));
            }
        }
        return qfList;
    }

    /**
     * 批量获取工艺版本数据
     * 
     * @param orderBills
     * @return
     */
    public DataSet getBatchManuVersionData(Set<DynamicObject> orderBills) {
        // A null or empty set yields null rather than an empty DataSet, so callers must check for
        // null.
        if (orderBills != null && orderBills.size() >= 1) {
            Set<Long> orgIds = new HashSet<>(16);// 生产组织id集合
            Set<Object> materialIds = new HashSet<>(16);// 物料id集合

            for (DynamicObject order : orderBills) {
                // Organization ids from all orders are collected into a set, so repeated
                // organizations produce one filter each.
                orgIds.add(order.getDynamicObject("org").getLong("id"));
                DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    // Material ids come from every tree entry row of every order.
                    DynamicObject entry = entrys.get(i);
                    // 处理entry物料
                    materialIds.add(entry.getDynamicObject("material").getPkValue());
                }
            }
            
            // Returns null when the orders have no entry rows.
            if (materialIds.isEmpty()) {
                return null;
            }
            // 按各订单组织的基础资料控制策略过滤
            QFilter qFilter = null;
            // Organization filters are joined with OR, so a version visible to any of the orders'
            // organizations is included; orgIds is not empty here because at least one order was
            // read.
            for (Long orgId : orgIds) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", orgId);
                qFilter = qFilter == null ? orgFilter : qFilter.or(orgFilter);
            }
            // Only status, enabled and material conditions are added; quantity, date and work
            // center are not filtered, but those columns are selected so each row can be matched
            // later.
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("material", "in", materialIds));
            DataSet manuVersionDatas = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getBatchManuVersionData",
                "pdm_manuversion", "id,material,workcenter,beginqty,endqty,begindate,enddate,audittime",
                qFilter.toArray(), null);
            return manuVersionDatas;
        }
        return null;
    }

    /**
     * 查询满足条件的工艺版本ID，按生效日期和审核时间倒序
     * @param qfList
     * @return
     */
    public List<Object> manuVerSetIds(List<QFilter> qfList) {
        QFilter[] qFilters = qfList.toArray(new QFilter[0]);// 设置过滤条件
        List<Object> manuIds = new ArrayList<>(16);
        // Sorting puts the version with the latest begin date first, and breaks ties with the
        // latest audit time, so index 0 is the preferred version.
        DataSet manuDataSet = QueryServiceHelper.queryDataSet("query_pdm_manuversion", "pdm_manuversion",
            "id,begindate,audittime", qFilters, null);
        DataSet finalDataSet = manuDataSet.orderBy(new String[] {"begindate desc", "audittime desc"});
        finalDataSet.copy().forEach(row -> manuIds.add(row.get("id")));
        return manuIds;
    }
    
    /**
     * 设置工艺版本相关字段
     * @param version 工艺版本
     * @param entry 分录
     * @param manuIds 工艺版本IDs
     */
    public void mvFieldsSet(DynamicObject version, DynamicObject entry, List<Object> manuIds) {
        // 没有找到满足要求的工艺版本，不报异常
        if (manuIds.size() != 0) {
            // 自动填充生产订单分录中的工艺版本
            entry.set("manuversion", version);
            // 如果订单分录上工作中心为空，用工艺版本上的工作中心回写订单明细行上的工作中心
            DynamicObject workCenterManu = (DynamicObject)entry.get("workcenter");
            // An existing work center on the row is kept; only an empty one is filled from the
            // version.
            if (workCenterManu == null) {
                DynamicObject dynWorkCenter = (DynamicObject)version.get("workcenter");
                entry.set("workcenter", dynWorkCenter);
            }

            // 计划员回写
            DynamicObject schedulerManu = (DynamicObject)entry.get("scheduler");
            // The scheduler is chosen in this order: the value already on the row, then the
            // version's person, then the material's person.
            if (schedulerManu == null) {
                if (version.get("person") != null) {
                    DynamicObject dynScheduler = (DynamicObject)version.get("person");
                    entry.set("scheduler", dynScheduler);
                } else {
                    // 使用物料上默认值
                    setScheduler(entry);
                }
            }
        } else {
            // 使用物料上默认值
            setScheduler(entry);    
            // With no matching ids the version argument is ignored, and the row's version is
            // cleared after the scheduler is set from the material.
            entry.set("manuversion", null);
        }
    }

    /**
     * 值改变触发时设置字段
     * @param thModel
     * @param rowIndex 分录行索引
     */
    public void propChangeFieldsSet(IDataModel thModel, int rowIndex) {
        // 单据业务类型
        DynamicObject manuVersionDyn = (DynamicObject)thModel.getValue("transactiontype");
        // Without a transaction type the row is left unchanged.
        if (manuVersionDyn == null) {
            return;
        }

        boolean isVersionReq = manuVersionDyn.getBoolean("versionreq");
        // 未启用计划范围且业务类型不要求版本，则不需要进行后续处理操作。
        boolean isEnablePlanScope = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IPlanScopeService", "isEnablePlanScope", new Object[0]);
        // Processing continues if either plan scope is enabled or the transaction type requires a
        // version.
        if (!isEnablePlanScope && !isVersionReq) {
            return;
        }

        // 生产组织
        DynamicObject org = (DynamicObject)thModel.getValue("org");
        // 物料
        DynamicObject materialDyn = (DynamicObject)thModel.getValue("material", rowIndex);
        // 生产数量
        BigDecimal qtyDec = (BigDecimal)thModel.getValue("qty", rowIndex);
        // `BigDecimal.equals` compares scale, so zero written with scale 10 or 4 is turned into
        // plain 0 so that the zero check below treats it as zero. For example, "0.0000" becomes 0
        // and the row is skipped.
        if ("0E-10".equals(qtyDec.toString()) || "0.0000".equals(qtyDec.toString())) {
            qtyDec = BigDecimal.valueOf(0L);
        }
        // BOM展开日期
        Date expBomDat = (Date)thModel.getValue("expendbomtime", rowIndex);
        // 没有BOM展开日期时不查询
        if (expBomDat == null) {
            // 工艺版本清空
            thModel.setValue("manuversion", null, rowIndex);
            // Clears the version but leaves the scheduler unchanged.
            return;
        }
        // A version must cover the whole day. For an expansion at 14:30, begindate must be on or
        // before 00:00 that day and enddate on or after 23:59:59.999 that day.
        Date startOfDay = getStartOfDay(expBomDat);
        Date endOfDay = getEndOfDay(expBomDat);
        
     // 工作中心
        DynamicObject workCenterDyn = (DynamicObject)thModel.getValue("workcenter", rowIndex);
        List<QFilter> qfList = new ArrayList<QFilter>(16);
        // With no material or a zero quantity nothing is queried, and the version and scheduler
        // are left as they are.
        if (materialDyn != null && !qtyDec.equals(BigDecimal.valueOf(0L))) {
            QFilter orgFil = BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", org.getLong("id"));
            qfList.add(orgFil);
            qfList.add(new QFilter("status", "=", "C"));
            qfList.add(new QFilter("enable", "=", "1"));
            qfList.add(new QFilter("material", "=", materialDyn.get("id")));
            qfList.add(new QFilter("beginqty", "<=", qtyDec));
            qfList.add(new QFilter("endqty", ">=", qtyDec));
            qfList.add(new QFilter("begindate", "<=", startOfDay));
            qfList.add(new QFilter("enddate", ">=", endOfDay));
            if (workCenterDyn != null) {
                qfList.add(new QFilter("workcenter", "=", workCenterDyn.get("id")));
            }
            List<Object> manuIds = manuVerSetIds(qfList);
            List<QFilter> manuRemovePro = new ArrayList<QFilter>(16);
            List<Object> manuRemoveProIds = new ArrayList<>(16);
            
            // 按工作中心查不到时，去掉工作中心条件重新查询
            if (manuIds.size() == 0) {
                // The retry keeps every condition except the work center one.
                for (QFilter qFilter : qfList) {
                    String property = qFilter.getProperty();
                    if (!"workcenter".equals(property)) {
                        manuRemovePro.add(qFilter);
                    }
                }
                manuRemoveProIds = manuVerSetIds(manuRemovePro);
            }
            
            // True when either query found at least one id.
            if (manuRemoveProIds.size() != 0 && manuIds.size() == 0 || manuIds.size() != 0) {
                Object mId = null;
                if (manuIds.size() != 0) {
                    // A version matching the row's work center is preferred over one found without
                    // it.
                    mId = manuIds.get(0);
                } else {
                    mId = manuRemoveProIds.get(0);
                }
                // Only id, work center and person are loaded, and here the version's work center
                // is not copied onto the row.
                DynamicObject version = BusinessDataServiceHelper.loadSingle(mId, "pdm_manuversion",
                    "id,workcenter,person");
                // 生产订单中有计划员，则保持单据中原数据
                DynamicObject scheduler = (DynamicObject)thModel.getValue("scheduler", rowIndex);
                if (scheduler == null) {
                    if (version.get("person") != null) {
                        DynamicObject dynScheduler = (DynamicObject)version.get("person");
                        thModel.setValue("scheduler", dynScheduler, rowIndex);
                    } else {
                        setSchedulerForPropChange(thModel, rowIndex);
                    }
                }
                thModel.setValue("manuversion", version, rowIndex);
            } else {
                // No version matched, so the scheduler is overwritten with the material's person
                // if there is one, even when the row already had a scheduler.
                setSchedulerForPropChange(thModel, rowIndex);
                thModel.setValue("manuversion", null, rowIndex);
            }
        }

    }

    /**
     * 获取一天的结束时间
     * @param date 日期
     * @return 一天的结束时间
     */
    public static Date getEndOfDay(Date date) {
        // Uses the system default time zone. `LocalTime.MAX` ends in nanoseconds, but `Date` keeps
        // only milliseconds, so the result is 23:59:59.999 local time.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()),
            ZoneId.systemDefault());
        LocalDateTime endOfDay = localDateTime.with(LocalTime.MAX);
        return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取一天的开始时间
     * @param date 日期
     * @return 一天的开始时间
     */
    public static Date getStartOfDay(Date date) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()),
            ZoneId.systemDefault());
        // Returns local midnight of the same day in the system default zone.
        LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
        return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 设置计划员(dataModel)
     * @param thModel
     * @param rowIndex 分录行索引
     */
    private void setSchedulerForPropChange(IDataModel thModel, int rowIndex) {
        DynamicObject materialManu = (DynamicObject)thModel.getValue("material", rowIndex);
        // If the material or its person is missing, the scheduler is left unchanged.
        if (materialManu != null) {
            if (materialManu.get("person") != null) {
                DynamicObject person = (DynamicObject)materialManu.get("person");
                thModel.setValue("scheduler", person, rowIndex);
            }
        }
    }
    
    /**
     * 设置计划员(dynamicObject)
     * @param entry 分录
     */
    private void setScheduler(DynamicObject entry) {
        // Same rule as the data-model version, but applied directly to the entry object.
        DynamicObject materialManu = entry.getDynamicObject("material");
        if (materialManu != null) {
            if (materialManu.get("person") != null) {
                DynamicObject person = (DynamicObject)materialManu.get("person");
                entry.set("scheduler", person);
            }
        }
    }
}
