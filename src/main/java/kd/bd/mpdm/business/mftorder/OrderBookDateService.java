package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.common.service.GetAcctCloseDate;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 生产订单过账日期相关逻辑
 */
public class OrderBookDateService {
    /**
     * Class logger; it traces which branch resolved the accounting org and the start work time
     * read for each selected entry.
     */
    private static final Log logger = LogFactory.getLog(OrderBookDateService.class);
    // 生产成本参数-生产订单过账时间是否等于单据日期
    private static final String KEY_BOOKDATE_EQUALS_BIZDATE = "INV0004";

    /**
    *
    * @Description 通过生产组织获取启用会计核算的会计主体组织
    * @param produceOrgId 生产组织（生产订单表体生产组织）
    * @return
    */
    public static long queryAccountingOrgByProduceOrg(long produceOrgId) {
        // 0 stays the result when none of the three lookups yields an org, and it is still
        // returned to callers, which pass it on as an accounting org id.
        long accountingOrgId = 0L;
        //当生产组织启用了会计核算，会计主体组织=生产组织
        if (OrderQualityOrgService.checkOrgWithFisqc(produceOrgId, "fisaccounting")) {
            accountingOrgId = produceOrgId;
            logger.info("accountingOrgId:produceOrgId");
        } else {
            // 获取对应的财务组织
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", produceOrgId, "10", true);

            // Only the first element of the returned list is used, so the list order decides which
            // org wins when several are returned.
            if (fromOrgs.size() > 0) {
                accountingOrgId = fromOrgs.get(0);
                logger.info("accountingOrgId:fromOrgs.get(0)");
            } else {
                // Last fallback is the company of the production org; its "id" entry is cast to
                // Long, and a null map or a missing id leaves the result at 0.
                Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(produceOrgId, false, true);
                if (mapOrg != null && mapOrg.get("id") != null) {
                    logger.info("accountingOrgId：" + mapOrg);
                    accountingOrgId = (Long)mapOrg.get("id");
                }
            }
        }
        return accountingOrgId;
    }

    /**
     * 根据生产组织，查询会计主体与生产组织对应关系
     * key：生产组織
     * value：会计主体
     * @param productOrgs 生产组织列表（生产订单表体生产组织）
     * @return
     */
    private static Map<Long, Long> queryProductorgAndAccountingorgMap(Set<Long> productOrgs) {
        // Keys are the input production orgs, so duplicates are already collapsed by the set. Each
        // org runs its own lookup chain, so the number of service calls grows with the number of
        // distinct orgs.
        Map<Long, Long> productAndAccountingorgMap = new HashMap<>(16);
        if (null != productOrgs && productOrgs.size() > 0) {
            for (long productOrgId : productOrgs) {
                // 循环 通过生产组织获取启用会计核算的会计主体组织
                long accountingOrgId = queryAccountingOrgByProduceOrg(productOrgId);
                // Stored even when the lookup gave 0, so every input org appears as a key and its
                // value feeds the batch close-date query.
                productAndAccountingorgMap.put(productOrgId, accountingOrgId);
            }
        }
        return productAndAccountingorgMap;
    }

    /**
    *
    * @Description 生产组织与过账日期Map key值：生产组织 value：成本关账日期
    * @param productOrgs 生产组织列表集合
    * @return 生产组织与过账日期Map
    */
    public static Map<Long, Date> queryProductOrgAndBookDateMap(Set<Long> productOrgs) {
        // A null or empty input gives an empty map without any query.
        Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(16);
        if (null != productOrgs && productOrgs.size() > 0) {
            Map<Long, Long> productorgAndAccountingorgMap = queryProductorgAndAccountingorgMap(productOrgs);
            // Distinct accounting orgs are collected so the close-date service is called once for
            // all of them, even when several production orgs share one accounting org.
            Set<Long> acctOrgIds = new HashSet<>(16);
            if (null != productorgAndAccountingorgMap) {
                for (Map.Entry<Long, Long> entry : productorgAndAccountingorgMap.entrySet()) {
                    acctOrgIds.add(entry.getValue());
                }
            }
            // 会计主体与过账日期Map key：会计主体 value：成本关账日期
            Map<Long, Date> accountingorgAndBookDateMap = GetAcctCloseDate.getAcctOrgCloseDate(acctOrgIds);
            if (null != productorgAndAccountingorgMap) {
                for (Map.Entry<Long, Long> entry : productorgAndAccountingorgMap.entrySet()) {
                    long productOrgId = entry.getKey();
                    long accountingOrgId = entry.getValue();
                    // A null result from the close-date service leaves every production org
                    // without a date.
                    if (null != accountingorgAndBookDateMap) {
                        // Linear scan for the entry whose key equals the resolved accounting org;
                        // the first match is taken. A production org whose accounting org has no
                        // close date stays absent from the result, and queryMaxBookDate then finds
                        // no production-side date for it.
                        for (Map.Entry<Long, Date> dateEntry : accountingorgAndBookDateMap.entrySet()) {
                            long accountingOrgIdTemp = dateEntry.getKey();
                            Date bookDate = dateEntry.getValue();
                            if (accountingOrgId == accountingOrgIdTemp) {
                                // Normalized through DateUtils.getShortDate, the same call this
                                // class applies before comparing dates, so all stored close dates
                                // share one form.
                                productOrgAndBookDateMap.put(productOrgId, DateUtils.getShortDate(bookDate));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return productOrgAndBookDateMap;
    }

    /**
     * 库存组织与单据日期Map
     * key值：库存组织
     * value：组织下最大的已经过账日期
     * @param invOrgs 库存组织
     * @return 库存组织与单据日期Map
     */
    public static Map<Long, Date> queryMaxInvOrgAndBookDateMap(Set<Long> invOrgs) {
        Map<Long, Date> invOrgAndBookDateMap = new HashMap<>(16);
        if (null != invOrgs && invOrgs.size() > 0) {
            // Only close records of the given inventory orgs that are not flagged deleted are
            // read.
            QFilter closeFilter = new QFilter("org.id", "in", invOrgs);
            closeFilter.and(new QFilter("isdelete", "<>", true));
            // Rows are ordered by closedate in the default ascending direction, so for one org
            // each later row overwrites the earlier put and the latest close date remains.
            // Example: rows for org 7 with day 3 and then day 20 leave org 7 mapped to day 20.
            DataSet dataSet = QueryServiceHelper.queryDataSet("im_closeaccountrecord",
                "im_closeaccountrecord", "closedate,org.id", closeFilter.toArray(), "closedate");
            try {
                for (Row row : dataSet) {
                    long invOrgId = (long)row.getLong("org.id");
                    Date bookDate = row.getDate("closedate");
                    // A null close date is skipped, so it never overwrites a date already stored
                    // for that org.
                    if (null != bookDate) {
                        invOrgAndBookDateMap.put(invOrgId, DateUtils.getShortDate(bookDate));
                    }
                }
            } finally {
                // Closed in finally so the data set is released even when reading a row throws.
                dataSet.close();
            }
        }
        return invOrgAndBookDateMap;
    }

    /**
     * 返回过账时间之间大的日期
     * @param productOrgId 生产组织
     * @param invOrgId 库存组织
     * @param productOrgAndBookDateMap 生产组织与过账日期Map
     * @param invOrgAndBookDateMap 库存组织与单据日期Map
     * @return 过账日期大的时间
     */
    public static Date queryMaxBookDate(long productOrgId, long invOrgId, Map<Long, Date> productOrgAndBookDateMap,
                                        Map<Long, Date> invOrgAndBookDateMap) {
        // Stays null when neither map holds a date for the given org ids, which callers read as
        // "no closed period".
        Date maxBookDate = null;
        // Map keys are unique, so each loop contributes at most one date; together the two loops
        // act as keyed lookups in the two maps.
        for (Map.Entry<Long, Date> productBookDateEntry : productOrgAndBookDateMap.entrySet()) {
            long productOrgIdInEntry = productBookDateEntry.getKey();
            if (productOrgId == productOrgIdInEntry) {
                Date tempDate = productBookDateEntry.getValue();
                if (null != tempDate) {
                    if (maxBookDate == null) {
                        maxBookDate = tempDate;
                    } else {
                        maxBookDate = maxBookDate.after(tempDate) ? maxBookDate : tempDate;
                    }
                }
            }
        }
        for (Map.Entry<Long, Date> invBookDateEntry : invOrgAndBookDateMap.entrySet()) {
            long invOrgIdInEntry = invBookDateEntry.getKey();
            if (invOrgId == invOrgIdInEntry) {
                Date tempDate = invBookDateEntry.getValue();
                if (null != tempDate) {
                    if (maxBookDate == null) {
                        maxBookDate = tempDate;
                    } else {
                        // Keeps the later date; on equal dates after() is false and tempDate is
                        // taken, which is the same instant. Example: production org closed on day
                        // 10 and inventory org on day 12 gives day 12; if only one map has its
                        // org, that single date is returned.
                        maxBookDate = maxBookDate.after(tempDate) ? maxBookDate : tempDate;
                    }
                }
            }
        }
        return maxBookDate;
    }

    /**
     * 若生产成本参数:生产订单过账时间等于单据日期 为false
     * * 当前时间>上述过账时间最大时间的后一天 则取当前时间
     *   当前时间<上述过账时间最大时间的后一天 则取最大时间的后一天
     * @param productOrgId 生产组织
     * @param invOrgId 库存组织
     * @param productOrgAndBookDateMap 生产组织与过账日期Map
     * @param invOrgAndBookDateMap 库存组织与过账日期Map
     * @param time 开工时间或关闭时间
     * @return
     */
    public static Date queryBookDate(long productOrgId, long invOrgId, Map<Long, Date> productOrgAndBookDateMap,
                                     Map<Long, Date> invOrgAndBookDateMap, Date time) {
        // A null time yields null regardless of the maps.
        Date beginBookDate = null;
        if (null != time) {
            Date maxBookDate = queryMaxBookDate(productOrgId, invOrgId, productOrgAndBookDateMap, invOrgAndBookDateMap);
            if (null != maxBookDate) {
                // The first open day is the day after the latest close date; since stored close
                // dates are normalized, this is the start of that day.
                Date theDayAfterMaxBookDate = theDayAfterMaxBookDate(maxBookDate);
                // Example: latest close on day 12 gives day 13; a time on day 11 is moved to day
                // 13, while a time on day 15 is kept with its time of day. A time exactly at the
                // day-13 instant is not before it and is kept as well.
                if (time.before(theDayAfterMaxBookDate)) {
                    beginBookDate = theDayAfterMaxBookDate;
                } else {
                    beginBookDate = time;
                }
            } else {
                // No close date is known for either org, so the requested time passes through
                // unchanged.
                beginBookDate = time;
            }
        }
        return beginBookDate;
    }

    /**
    * 生产订单过账时间是否等于单据日期
    */
    public static boolean bookDateEqualsBizDate() {
        return false;
    }


    /**
     * 生产组织与库存组织过账日期Map
     * @param entityentryidList 分录ID集合
     * @param data 生产订单
     * @return 生产组织与库存组织过账日期Map
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entityentryidList, DynamicObject[] data) {
        // key值：String
        // value值：Map数据
        //   生产组织与过账日期Map 库存组织与单据日期Map
        Map<String, Map<Long, Date>> result = new HashMap<>(2);
        // 调拨跨组织
        Set<Long> invOrgs = new HashSet<>(16);
        // 非委外加工序(已选择的子单据明细)对应的生产组织 生产工序(已选择的子单据明细)对应的生产组织
        Set<Long> productOrgs = new HashSet<>(16);
        // 生产订单数据循环
        for (int i = 0; i < ArrayUtils.getLength(data); i++) {
            // Marks whether any entry of this bill is among the selected ids; only then does the
            // bill's header org count as a production org.
            boolean billSelectFlag = false;
            DynamicObject mftorderBill = data[i];
            // 获取工单单据分录字段
            DynamicObjectCollection entryCols = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry :entryCols) {
                long entryId = entry.getLong("id");
                // 已选择的子单据明细
                if (entityentryidList.contains(entryId)) {
                    billSelectFlag = true;
                    // 获取转入仓库
                    DynamicObject invOrgDyn = entry.getDynamicObject("inwardept");
                    if (null != invOrgDyn) {
                        // The "inwardept" reference id is collected as an inventory org id for the
                        // close-record query.
                        invOrgs.add(invOrgDyn.getLong("id"));
                    }
                }
            }
            if (billSelectFlag) {
                // 获取组织
                DynamicObject orgDyn = mftorderBill.getDynamicObject("org");
                if (null != orgDyn) {
                    productOrgs.add(orgDyn.getLong("id"));
                }
            }
        }
        // 生产组织与过账日期Map
        Map<Long, Date> productOrgAndBookDateMap = queryProductOrgAndBookDateMap(productOrgs);
        // 库存组织与单据日期Map
        Map<Long, Date> maxInvOrgAndBookDateMap = queryMaxInvOrgAndBookDateMap(invOrgs);
        // 生产组织与过账日期Map放入返回值Map中
        result.put("productOrgAndBookDateMap", productOrgAndBookDateMap);
        // 库存组织与单据日期Map放入返回值Map中
        result.put("maxInvOrgAndBookDateMap", maxInvOrgAndBookDateMap);
        // Both maps are returned under the keys "productOrgAndBookDateMap" and
        // "maxInvOrgAndBookDateMap"; callers read them back by these exact strings, so renaming a
        // key breaks the lookups in modBookDate.
        return result;
    }


    /**
     * 方法概要 功能说明 比对是否跨期
     * 是 true
     * 否 false
     * @param compareBookDate
     * @param bookDate
     * @return boolean
     */
    public static boolean isIntertemporal(Date compareBookDate, Date bookDate) {
        // false when either date is null.
        boolean result = false;
        if (null != compareBookDate && null != bookDate) {
            // True when compareBookDate falls before the day after bookDate, that is on or before
            // the closed day. Example: with bookDate at midnight of day 12, a compare date at noon
            // on day 12 is before day 13 and gives true; one at midnight of day 13 gives false.
            if (compareBookDate.before(theDayAfterMaxBookDate(bookDate))) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 返回过账时间的后一天
     * @param date 日期
     * @return 过账时间的后一天
     */
    public static Date theDayAfterMaxBookDate(Date date) {
        // A null input gives null.
        Date theDayAfterMaxBookDate = null;
        if (null != date) {
            // Uses the JVM default time zone and locale, so the day boundary follows the server
            // settings.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // 日期加一天
            calendar.add(5, 1);
            theDayAfterMaxBookDate = calendar.getTime();
        }
        return theDayAfterMaxBookDate;
    }

    /**
     * 获取创建/编辑时 修改子单据时间
     * 开工和关闭 相同逻辑
     * * 当前时间>上述过账时间最大时间的后一天 则取当前时间
     *   当前时间<上述过账时间最大时间的后一天 则取最大时间的后一天
     * * 开工 算出来的开工时间在关闭后 置空
     *   关闭 算出来的关闭时间在开工前 fillDate为true取开工时间 否则置空
     * @param manubill 生产订单单据
     * @param entry 生产订单明细
     * @param productOrgAndBookDateMap 生产组织与过账日期Map
     * @param maxInvOrgAndBookDateMap 库存组织与单据日期Map
     * @param time 开工时间或关闭时间
     * @param field 开工 beginbookdate  关闭 closebookdate
     * @param iscompareFlag 是否进行跨期比较 true 是
     * @param compareDate 跨期比较时间
     * @param fillDate 关闭时间早于开工时间时是否取开工时间
     * @return
     */
    public static Date queryBookDateWithCompare(DynamicObject manubill, DynamicObject entry,
                                                Map<Long, Date> productOrgAndBookDateMap,
                                                Map<Long, Date> maxInvOrgAndBookDateMap, Date time, String field,
                                                boolean iscompareFlag, Date compareDate, boolean fillDate) {
        // 0 is used as the id when the entry has no "inwardept"; the lookup then only finds a date
        // if the inventory map holds key 0.
        long invOrgId = 0L;
        DynamicObject invOrgDyn = entry.getDynamicObject("inwardept");
        if (null != invOrgDyn) {
            invOrgId = invOrgDyn.getLong("id");
        }
        long orgId = 0L;
        // The production org comes from the bill header, not from the entry.
        DynamicObject orgDyn = manubill.getDynamicObject("org");
        if (null != orgDyn) {
            orgId = orgDyn.getLong("id");
        }

        Date bookDateInEntry = null;
        // Computed before the compare check because the cross-period test needs the latest close
        // date of both orgs.
        Date maxBookDate = queryMaxBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap);
        // When comparison is requested and compareDate lies on or before the latest closed day,
        // the result is null and time is ignored. Every caller in this class passes false here, so
        // they always go through queryBookDate.
        if (iscompareFlag && isIntertemporal(compareDate, maxBookDate)) {
            bookDateInEntry = null;
        } else {
            bookDateInEntry = queryBookDate(orgId, invOrgId, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, time);
        }
        if (null != bookDateInEntry) {
            // For a start date, the entry's existing close date caps the result: a start after the
            // close is discarded.
            if ("beginbookdate".equals(field)) {
                Date closeBookDate = entry.getDate("closebookdate");
                // 如果算出来的开工时间在关闭后 置空
                if (null != closeBookDate) {
                    // Both sides are normalized, so only calendar days are compared; a start later
                    // on the same day as the close is kept.
                    if (DateUtils.getShortDate(bookDateInEntry).after(DateUtils.getShortDate(closeBookDate))) {
                        bookDateInEntry = null;
                    }
                }
            } else if ("closebookdate".equals(field)) {
                Date beginBookDate = entry.getDate("beginbookdate");
                // 如果算出来的关闭时间在开工前 取开工时间或置空
                if (null != beginBookDate) {
                    // Example: a computed close on day 9 against an existing start on day 11
                    // returns the stored start value when fillDate is true, otherwise null.
                    if (DateUtils.getShortDate(bookDateInEntry).before(DateUtils.getShortDate(beginBookDate))) {
                        if (fillDate) {
                            bookDateInEntry = beginBookDate;
                        } else {
                            bookDateInEntry = null;
                        }
                    }
                }
            }
        }
        // null means either no time was given, the compare check rejected it, or it conflicted
        // with the opposite date.
        return bookDateInEntry;
    }

    /**
     * 是否填过账开工日期
     *   变更单分录是子单据(C) 且不是(变更类型B 且对应生产订单分录任务状态A)  填
     *           其他 不填
     * @param mtfOrderChangeEntry 变更单分录
     * @param manuBills 生产订单
     * @return true 填写
     */
    public static boolean isXbillFillBeginBookDate(DynamicObject mtfOrderChangeEntry, DynamicObject[] manuBills) {
        // false when either argument is null.
        boolean flag = false;
        if (null != mtfOrderChangeEntry && null != manuBills) {
            String productType = mtfOrderChangeEntry.getString("producttype");
            String changetype = mtfOrderChangeEntry.getString("changetype");
            long mftorderEntryId = mtfOrderChangeEntry.getLong("srcbillentryid");
            DynamicObject mftorderEntry = null;
            // Looks for the order entry whose id equals the change entry's "srcbillentryid"; break
            // leaves only the inner loop, so a later bill holding the same id would replace the
            // match.
            for (DynamicObject mftorderBill : manuBills) {
                if (null != mftorderBill) {
                    DynamicObjectCollection entrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entrys) {
                        long entryId = entry.getLong("id");
                        if (mftorderEntryId == entryId) {
                            mftorderEntry = entry;
                            break;
                        }
                    }
                }
            }
            // A missing order entry counts as task status "A".
            String taskstatus = null == mftorderEntry ? "A" : mftorderEntry.getString("taskstatus");
            // Effective rule: product type "C", unless change type "B" comes together with task
            // status "A". Example: C/B/A gives false, C/A/any gives true, C/B/B gives true, and
            // any other product type gives false.
            if (StringUtils.equals("C", productType) && (!StringUtils.equals("C", productType)
                    || !StringUtils.equals("B", changetype) || !StringUtils.equals("A", taskstatus))) {
                flag = true;
            }
            return flag;
        }
        return flag;
    }

    /**
     * 生产订单更新开工关闭 过账时间
     * @param manuEntryidSet Set<Long>生产订单选择分录内码（子单据、明细）
     * @param modetype beginbookdate 开工  closebookdate 关闭
     * @param pageEntity 生产订单实体
     * @param opType 操作类型
     * @param flag 区分重载的标识
     * @return DynamicObject[] 生产订单
     */
    public static DynamicObject[] modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType, boolean flag) {
        // manuEntryidSet must be non-null; an empty set or a blank entity, mode or operation
        // returns an empty array before any query.
        if (manuEntryidSet.isEmpty() || StringUtils.isBlank(pageEntity)
                || StringUtils.isBlank(modetype) || StringUtils.isBlank(opType)) {
            return new DynamicObject[0];
        }
        //生产成本参数 INV0004   生产订单过账时间是否等于单据日期
        boolean bookDateEqualsBizDate = false;
        //根据选择的数据分录查询生产订单
        DynamicObject[] manuBills = OrderCommonService.queryManuBills(manuEntryidSet, pageEntity);
        // Dates are computed only for "beginwork" and "shut"; any other operation goes to the
        // clearing branch below. The local flag above is false, so every test of it below takes
        // the computed-date path.
        if ("beginwork".equals(opType) || "shut".equals(opType)) {
            //manuBills    是生产订单过账年度 需要集合
            //根据表体生产组织字段，查询对应的核算组织的本年日期范围
            Map<Long, Date> productOrgAndBookDateMap = null;
            // 库存组织过账日期Map
            Map<Long, Date> maxInvOrgAndBookDateMap = null;
            // Maps an order entry id to its start date; filled only for product type "C" entries
            // and later handed to updateXBillAndSBills.
            Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>(16);
            //生产订单ID与生产订单Map
            Map<Long, DynamicObject> orderMap = new HashMap<>(16);

            if (!bookDateEqualsBizDate) {
                // 生产组织与库存组织过账日期Map
                Map<String, Map<Long, Date>> bookdates = makeupOrgDates(manuEntryidSet, manuBills);
                // Only the production-org map is taken; the inventory map from makeupOrgDates is
                // replaced by an empty map, so queryMaxBookDate here sees production org close
                // dates only.
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                // 库存组织过账日期不参与计算
                maxInvOrgAndBookDateMap = new HashMap<>(1);
            }
            // modetype picks which date is computed; "beginbookdate" and "closebookdate" are
            // checked independently.
            if ("beginbookdate".equals(modetype)) {
                //是期初单 取期初日期
                Set<Long> orgIds = new HashSet<>(16);
                // First pass only collects orgs of initial bills, so the per-org date map can be
                // fetched in one call before the entry loop.
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        // containsProperty is checked first, so bills whose type lacks
                        // "isinitbill" count as non-initial instead of failing on getBoolean.
                        boolean isinitbill = manuBill.containsProperty("isinitbill") && manuBill.getBoolean("isinitbill");
                        if (isinitbill) {
                            Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                            if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                                orgIds.add(orgID);
                            }
                        }
                    }
                }

                //key:orgId ;vlue:costSubOne
                Map<Long, Date> orgIdCostSubOneDatMap = CostRelateHelper.getCostSubOneDateMap(orgIds);

                // Second pass: every bill is registered in orderMap, and each selected entry,
                // matched by its own id or its parent id, gets a start date.
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        boolean isinitbill = manuBill.containsProperty("isinitbill") && manuBill.getBoolean("isinitbill");
                        Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        orderMap.put(manuBill.getLong("id"), manuBill);
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                //过账日期
                                Date beginBookDate = null;
                                /******************************开工时间start*********************************/
                                Date startworktime = orderEntry.getDate("startworktime");
                                // An empty string is logged when the entry has no start work time.
                                String startworktimeStr = null == startworktime ? "" : DateUtils.transDate(startworktime);
                                logger.info(String.format("modBookDateService startworktime:%s", startworktimeStr));
                                if (bookDateEqualsBizDate) {
                                    beginBookDate = startworktime;
                                } else {
                                    // 获取处理后的分录数据
                                    DynamicObject entryTemp = OrderCommonService.matchEntryInfo(orderEntry, orderEntryCols);
                                    // The start date comes from the entry's start work time, moved
                                    // past the production org's closed period and cleared when it
                                    // falls after the entry's close date.
                                    beginBookDate = queryBookDateWithCompare(manuBill, entryTemp,
                                            productOrgAndBookDateMap, maxInvOrgAndBookDateMap, startworktime,
                                            "beginbookdate", false, null, false);
                                }
                                //是期初单 取期初日期
                                if (isinitbill) {
                                    // For initial bills the computed date is replaced by the org's
                                    // date from the map; an org missing from the map yields null.
                                    beginBookDate = orgIdCostSubOneDatMap.get(orgID);
                                }
                                String productType = orderEntry.getString("producttype");
                                // 修改子单据时间
                                if ("C".equals(productType)) {
                                    // Only product type "C" entries are recorded; the computed
                                    // value is not written back to the order entry in this method,
                                    // only to sub-bills and split records.
                                    orderEntryIdAndBookDateMap.put(orderEntryId, beginBookDate);
                                }

                            }
                        }
                    }
                }
                // 特殊处理 工序分录过账日期变化，子单据和生产报工单中的过账日期都需要随之变化
                if (!bookDateEqualsBizDate && !orderEntryIdAndBookDateMap.isEmpty()) {
                    // 修改过账日期
                    updateXBillAndSBills(orderEntryIdAndBookDateMap, orderMap, pageEntity);
                }
            }
            // 若生产成本参数:生产订单过账时间等于单据日期 为false
            // 关闭
            if ("closebookdate".equals(modetype)) {
                // Close dates are written onto the loaded entries in memory; this overload returns
                // the bills unsaved, so the caller must persist them.
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                // 过账日期
                                Date closeBookDate = null;
                                Date closetime = orderEntry.getDate("closetime");
                                if (bookDateEqualsBizDate) {
                                    closeBookDate = closetime;
                                } else {
                                    // 获取处理后的分录数据
                                    DynamicObject entryTemp = OrderCommonService.matchEntryInfo(orderEntry, orderEntryCols);
                                    // fillDate is true, so a close date before the entry's start
                                    // date becomes the start date instead of null.
                                    closeBookDate = queryBookDateWithCompare(manuBill, entryTemp,
                                            productOrgAndBookDateMap, maxInvOrgAndBookDateMap, closetime,
                                            "closebookdate", false, null, true);
                                }
                                // 无论什么情况都要返回一个   关闭的
                                orderEntry.set("closebookdate", null != closeBookDate ? DateUtils.getShortDate(closeBookDate) : null);
                                // An entry without a start date gets the same normalized close
                                // date as its start, so a closed entry always carries a start date
                                // whenever a close date was found.
                                if (orderEntry.get("beginbookdate") == null) {
                                    orderEntry.set("beginbookdate", null != closeBookDate ? DateUtils.getShortDate(closeBookDate) : closeBookDate);
                                }

                            }
                        }
                    }
                }
            }

        } else {
            // Clearing branch for "unbeginwork" and "unshut": it resets only the date named by
            // modetype on selected entries, and only when the flag is true.
            if (bookDateEqualsBizDate && ("unbeginwork".equals(opType) || "unshut".equals(opType))) {
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                // 清空关闭过账日期
                                if ("closebookdate".equals(modetype)) {
                                    orderEntry.set("closebookdate", null);
                                } else {
                                    // 清空开工过账日期
                                    if ("beginbookdate".equals(modetype)) {
                                        orderEntry.set("beginbookdate", null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The same array that queryManuBills returned, with the close-mode changes applied in
        // memory.
        return manuBills;
    }

    /**
     * Follows the same flow as the array-returning overload, with three differences: start dates
     * stored for sub-bills are normalized first, close dates prefer the latest book date that
     * MftOrderModTimeUtils reports for the entry's family, and the bills are saved at the end.
     */
    public static void modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType) {
        // Same guard as the overload; it returns before any query or save.
        if (manuEntryidSet.isEmpty() || StringUtils.isBlank(pageEntity)
            || StringUtils.isBlank(modetype) || StringUtils.isBlank(opType)) {
            return;
        }
        //生产成本参数 INV0004   生产订单过账时间是否等于单据日期
        boolean bookDateEqualsBizDate = false;
        //根据选择的数据分录查询生产订单
        DynamicObject[] manuBills = OrderCommonService.queryManuBills(manuEntryidSet, pageEntity);
        if ("beginwork".equals(opType) || "shut".equals(opType)) {
            //manuBills    是生产订单过账年度 需要集合
            //根据表体生产组织字段，查询对应的核算组织的本年日期范围
            Map<Long, Date> productOrgAndBookDateMap = null;
            // 库存组织过账日期Map
            Map<Long, Date> maxInvOrgAndBookDateMap = null;
            Map<Long, Date> orderEntryIdAndBookDateMap = new HashMap<>(16);
            //生产订单ID与生产订单Map
            Map<Long, DynamicObject> orderMap = new HashMap<>(16);

            if (!bookDateEqualsBizDate) {
                // 生产组织与库存组织过账日期Map
                Map<String, Map<Long, Date>> bookdates = makeupOrgDates(manuEntryidSet, manuBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                // 库存组织过账日期不参与计算
                maxInvOrgAndBookDateMap = new HashMap<>(1);
            }
            if ("beginbookdate".equals(modetype)) {
                //是期初单 取期初日期
                Set<Long> orgIds = new HashSet<>(16);
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        boolean isinitbill = manuBill.containsProperty("isinitbill") && manuBill.getBoolean("isinitbill");
                        if (isinitbill) {
                            Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                            if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                                orgIds.add(orgID);
                            }
                        }
                    }
                }

                //key:orgId ;vlue:costSubOne
                Map<Long, Date> orgIdCostSubOneDatMap = CostRelateHelper.getCostSubOneDateMap(orgIds);

                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        boolean isinitbill = manuBill.containsProperty("isinitbill") && manuBill.getBoolean("isinitbill");
                        Long orgID = MpdmDyObjUtils.getDyObjId(manuBill.get("org"));
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        orderMap.put(manuBill.getLong("id"), manuBill);
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                //过账日期
                                Date beginBookDate = null;
                                /******************************开工时间start*********************************/
                                Date startworktime = orderEntry.getDate("startworktime");
                                String startworktimeStr = null == startworktime ? "" : DateUtils.transDate(startworktime);
                                logger.info(String.format("modBookDateService startworktime:%s", startworktimeStr));
                                if (bookDateEqualsBizDate) {
                                    beginBookDate = startworktime;
                                } else {
                                    // 获取处理后的分录数据
                                    DynamicObject entryTemp = OrderCommonService.matchEntryInfo(orderEntry, orderEntryCols);
                                    beginBookDate = queryBookDateWithCompare(manuBill, entryTemp,
                                            productOrgAndBookDateMap, maxInvOrgAndBookDateMap, startworktime,
                                            "beginbookdate", false, null, false);
                                }
                                //是期初单 取期初日期
                                if (isinitbill) {
                                    beginBookDate = orgIdCostSubOneDatMap.get(orgID);
                                }
                                String productType = orderEntry.getString("producttype");
                                // 修改子单据时间
                                if ("C".equals(productType)) {
                                    // Unlike the overload, the date is normalized before storing;
                                    // updateXbills and updateSBills normalize again, so both
                                    // overloads end up storing the same value.
                                    orderEntryIdAndBookDateMap.put(orderEntryId, (beginBookDate != null ? DateUtils.getShortDate(beginBookDate) : beginBookDate));
                                }

                            }
                        }
                    }
                }
                // 特殊处理 工序分录过账日期变化，子单据和生产报工单中的过账日期都需要随之变化
                if (!bookDateEqualsBizDate && !orderEntryIdAndBookDateMap.isEmpty()) {
                    // 修改过账日期
                    updateXBillAndSBills(orderEntryIdAndBookDateMap, orderMap, pageEntity);
                }
            }
            // 若生产成本参数:生产订单过账时间等于单据日期 为false
            // 关闭
            if ("closebookdate".equals(modetype)) {
                // All entries of all loaded bills go into entryIds, not just selected ones, so
                // parents and children of a selected entry also get their dates fetched. The
                // lookup below reads the entity name from manuBills[0], so at least one bill must
                // have been loaded; the true argument asks for the maximum date per entry id.
                Set<Long> entryIds = new HashSet<>(2);
                //主分录和子分录 关系
                Map<Long, List<Long>> mainEntryAndSecondEntry = new HashMap<>();
                for (DynamicObject manuBill : manuBills) {
                    DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject col : orderEntryCols) {
                        entryIds.add(col.getLong("id"));
                        long orderEntryPid = col.getLong("pid");
                        // pid 0 marks a top-level entry; other entries are grouped under their
                        // parent id.
                        if (orderEntryPid != 0) {
                            List<Long> secondEntry = mainEntryAndSecondEntry.computeIfAbsent(orderEntryPid, k -> new ArrayList<>());
                            secondEntry.add(col.getLong("id"));
                        }
                    }
                }
                //最大会计关账日期集合
                Map<Long, Date> mftEntryId_maxInvBookDateMap = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(true, manuBills[0].getDataEntityType().getName(), entryIds);

                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                // 过账日期
                                Date closeBookDate = null;

                                Date closetime = orderEntry.getDate("closetime");
                                // The latest date over the entry and its relatives, as combined by
                                // getMaxBookDate.
                                Date maxBookDate = getMaxBookDate(mainEntryAndSecondEntry, orderEntryId, orderEntryPid, mftEntryId_maxInvBookDateMap);
                                // 存在领料时 就判断领料的会计关账日期 否则按照生产订单日期转换
                                if (maxBookDate != null) {
                                    // A found date is used as-is for the close date, without the
                                    // day-after shift or the start-date check that
                                    // queryBookDateWithCompare applies.
                                    closeBookDate = maxBookDate;
                                } else if (bookDateEqualsBizDate) {
                                    closeBookDate = closetime;

                                } else {
                                    // 获取处理后的分录数据
                                    DynamicObject entryTemp = OrderCommonService.matchEntryInfo(orderEntry, orderEntryCols);
                                    closeBookDate = queryBookDateWithCompare(manuBill, entryTemp,
                                            productOrgAndBookDateMap, maxInvOrgAndBookDateMap, closetime,
                                            "closebookdate", false, null, true);
                                }
                                // 无论什么情况都要返回一个   关闭的
                                orderEntry.set("closebookdate", (null != closeBookDate ? DateUtils.getShortDate(closeBookDate) : closeBookDate));
                                // As in the overload, a missing start date is filled with the
                                // normalized close date.
                                if (orderEntry.get("beginbookdate") == null) {
                                    orderEntry.set("beginbookdate", (null != closeBookDate ? DateUtils.getShortDate(closeBookDate) : closeBookDate));
                                }

                            }
                        }
                    }
                }
            }
        } else {
            // Same clearing branch as in the overload, guarded by the false flag.
            if (bookDateEqualsBizDate && ("unbeginwork".equals(opType) || "unshut".equals(opType))) {
                for (DynamicObject manuBill : manuBills) {
                    if (null != manuBill) {
                        DynamicObjectCollection orderEntryCols = manuBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject orderEntry : orderEntryCols) {
                            long orderEntryId = orderEntry.getLong("id");
                            long orderEntryPid = orderEntry.getLong("pid");
                            //选择的生产订单明细数据ID 或者 选择的生产订单子单据数据ID
                            if (manuEntryidSet.contains(orderEntryId) || manuEntryidSet.contains(orderEntryPid)) {
                                // 清空关闭过账日期
                                if ("closebookdate".equals(modetype)) {
                                    orderEntry.set("closebookdate", null);
                                } else {
                                    // 清空开工过账日期
                                    if ("beginbookdate".equals(modetype)) {
                                        orderEntry.set("beginbookdate", null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 保存
        SaveServiceHelper.update(manuBills);
        // The bills were saved just above, whichever branch ran, including operations that changed
        // nothing.
        return;
    }

    /**
     * A parent, meaning an entry that has children, takes the latest of its own date and all its
     * children's dates; a leaf takes the later of its own date and its parent's. Example: parent P
     * without a date, children A on day 5 and B on day 8: P gets day 8, and A gets day 5 because
     * P's own date is null; if P had day 9, A would get day 9.
     */
    private static Date getMaxBookDate(Map<Long, List<Long>> mainEntryAndSecondEntry, long orderEntryId, long orderPid, Map<Long, Date> mftEntryId_maxInvBookDateMap) {
        Date maxBookDate = mftEntryId_maxInvBookDateMap.get(orderEntryId);
        List<Long> secondEntrys = mainEntryAndSecondEntry.get(orderEntryId);
        if (secondEntrys != null && secondEntrys.size() > 0) {
            for (Long second : secondEntrys) {
                Date secondBookDate = mftEntryId_maxInvBookDateMap.get(second);
                if (secondBookDate != null) {
                    if (maxBookDate == null || secondBookDate.after(maxBookDate)) {
                        maxBookDate = secondBookDate;
                    }
                }
            }
        } else {
            // A top-level entry without children looks up pid 0, which finds a date only if the
            // map holds key 0.
            Date mainBookDate = mftEntryId_maxInvBookDateMap.get(orderPid);
            if (mainBookDate != null && (maxBookDate == null || mainBookDate.after(maxBookDate))) {
                maxBookDate = mainBookDate;
            }
        }
        return maxBookDate;
    }

    /**
     * 更新子单据及拆分记录 开工过账日期
     * @param orderEntryIdAndBookDateMap 生产订单明细ID与修改子单据时间Map
     * @param orderMap 生产订单ID与生产订单Map
     * @param orderEntity 生产订单
     * @return void
     */
    public static void updateXBillAndSBills(Map<Long, Date> orderEntryIdAndBookDateMap,
                                            Map<Long, DynamicObject> orderMap, String orderEntity) {
        // The key set is copied so it can be extended with child ids while the date map is
        // extended too.
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (Map.Entry<Long, Date> entrySet : orderEntryIdAndBookDateMap.entrySet()) {
            orderEntryIds.add(entrySet.getKey());
        }
        if (!orderEntryIds.isEmpty()) {
            //下级分录沿用上级分录的过账日期
            for (Map.Entry<Long, DynamicObject> mapEntry : orderMap.entrySet()) {
                DynamicObject orderBill = mapEntry.getValue();
                if (null != orderBill) {
                    DynamicObjectCollection entryCols = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entryCols) {
                        long entryId = entry.getLong("id");
                        long entryPid = entry.getLong("pid");
                        if (orderEntryIds.contains(entryPid)) {
                            orderEntryIds.add(entryId);
                            orderEntryIdAndBookDateMap.put(entryId, orderEntryIdAndBookDateMap.get(entryPid));
                        }
                    }
                }
            }
            // 修改子单开工过账日期
            updateXbills(orderEntity, orderEntryIds, orderEntryIdAndBookDateMap);
            // 修改拆分记录开工过账日期
            updateSBills(orderEntity, orderEntryIds, orderEntryIdAndBookDateMap);
        }

    }

    /**
     * 更新子单开工过账日期
     * @param orderEntity 订单实体 om_mftorder/pom_mftorder
     * @param orderEntryIds 生产订单明细ID集合
     * @param orderEntryIdAndBookDateMap 生产订单明细ID与修改子单据时间Map
     * @return void
     */
    public static void updateXbills(String orderEntity, Set<Long> orderEntryIds,
                                    Map<Long, Date> orderEntryIdAndBookDateMap) {
        // The sub-bill log entity is "om_xmftorderlog" for "om_mftorder" and "pom_xmftorderlog"
        // for any other order entity.
        String xentityName = "pom_xmftorderlog";
        if ("om_mftorder".equals(orderEntity)) {
            xentityName = "om_xmftorderlog";
        }
        QFilter xqfilter = new QFilter("srcbillentryid", "in", orderEntryIds);
        // Only records without a start date are loaded, so existing dates are never overwritten.
        xqfilter.and("beginbookdate", "=", null);
        DynamicObject[] xbills = BusinessDataServiceHelper.load(xentityName,
                "srcbillentryid,beginbookdate",
                xqfilter.toArray());
        for (DynamicObject xbill : xbills) {
            long orderEntryId = xbill.getLong("srcbillentryid");
            // Records whose source entry is outside the id set are skipped, even though the filter
            // already limits them.
            if (!orderEntryIds.contains(orderEntryId)) {
                continue;
            }
            Date beginBookDate = xbill.getDate("beginbookdate");
            // Checked again on the loaded value; a null from the map keeps the field null.
            if (null == beginBookDate) {
                Date date = orderEntryIdAndBookDateMap.get(orderEntryId);
                xbill.set("beginbookdate", (date != null ? DateUtils.getShortDate(date) : null));
            }
        }
        // 保存
        SaveServiceHelper.update(xbills);
    }

    /**
     * 更新拆分记录开工过账日期
     * @param orderEntity 订单实体 om_mftorder/pom_mftorder
     * @param orderEntryIds 生产订单明细ID集合
     * @param orderEntryIdAndBookDateMap 生产订单明细ID与修改子单据时间Map
     */
    public static void updateSBills(String orderEntity, Set<Long> orderEntryIds,
                                    Map<Long, Date> orderEntryIdAndBookDateMap) {
        // Split records are handled only for "pom_mftorder"; for other entities nothing is loaded
        // or saved.
        if ("pom_mftorder".equals(orderEntity)) {
            QFilter sqfilter = new QFilter("orderentryid", "in", orderEntryIds);
            // The filter is on entry rows, so loaded headers may still carry entries that already
            // have a date; the per-entry null check below skips those.
            sqfilter.and("billentry.beginbookdate", "=", null);
            DynamicObject[] sbills = BusinessDataServiceHelper.load("pom_mftorder_splitlog",
                    "orderentryid,billentry.beginbookdate",
                    sqfilter.toArray());
            for (DynamicObject sbill : sbills) {
                // "orderentryid" is a reference object; its id is the order entry id matched
                // against the set.
                DynamicObject orderentryF7 = sbill.getDynamicObject("orderentryid");
                if (null != orderentryF7) {
                    long orderEntryId = orderentryF7.getLong("id");
                    if (!orderEntryIds.contains(orderEntryId)) {
                        continue;
                    }
                    DynamicObjectCollection sbillEntryCols = sbill.getDynamicObjectCollection("billentry");
                    for (DynamicObject sbillEntry : sbillEntryCols) {
                        Date beginBookDate = sbillEntry.getDate("beginbookdate");
                        if (null == beginBookDate) {
                            Date date = orderEntryIdAndBookDateMap.get(orderEntryId);
                            sbillEntry.set("beginbookdate", (date != null ? DateUtils.getShortDate(date) : null));
                        }
                    }
                }
            }
            // 保存
            SaveServiceHelper.update(sbills);
        }
    }

    /**
     * 根据生产订单的数据集合获取生产订单的明细ID 和 关闭和开始时间Map
     *
     * @param dataEntities 生产订单数据集合
     * @return Map<Long, Date>  key:生产订单表体的ID,value:该ID对应的关闭或者开始的时间
     */
    public static Map<Long, Date> orderEntryIdAndOldBookDateMap(DynamicObject[] dataEntities, String filedName) {
        // Covers every entry of every bill, selected or not, and keeps null dates as null values.
        Map<Long, Date> mainProIdAndBookDateMaps = new HashMap<>();

        //获取生产订单数据ID值
        for (DynamicObject manubill : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = manubill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                // 获取处理后的分录数据
                DynamicObject entryTemp = OrderCommonService.matchEntryInfo(entry, dynamicObjectCollection);
                Date bookdate = entryTemp.getDate(filedName);
                mainProIdAndBookDateMaps.put(entry.getLong("id"), bookdate);
            }
        }

        return mainProIdAndBookDateMaps;

    }

    /**
     * 根据子单据分录匹配参照分录
     * @param xBillEntry 子单据分录
     * @param manuBills 生产订单
     * @return 参照分录
     */
    public static DynamicObject xBillEntrymatchSrcEntry(DynamicObject xBillEntry, DynamicObject[] manuBills) {
        // Stays null when changetype is neither "A" nor "B", or when no order entry matches.
        DynamicObject srcEntry = null;
        // 来源生产订单分录
        long srcEntryId = xBillEntry.getLong("srcbillentryid");
        // 变更类型
        String changeType = xBillEntry.getString("changetype");
        // 取子单据分录本身
        if ("A".equals(changeType)) {
            // For "A" the sub-bill entry itself supplies fields such as "inwardept".
            srcEntry = xBillEntry;
        }
        // 取来源生产订单
        else if ("B".equals(changeType)) {
            // For "B" the order entry whose id equals "srcbillentryid" is used; break ends only
            // the inner loop, so a later bill with the same entry id would replace the match.
            for (DynamicObject manuBill : manuBills) {
                if (null != manuBill) {
                    DynamicObjectCollection manuBillEntrys = manuBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject manuBillEntry : manuBillEntrys) {
                        if (null != manuBillEntry) {
                            long manuBillId = manuBillEntry.getLong("id");
                            if (srcEntryId == manuBillId) {
                                srcEntry = manuBillEntry;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return srcEntry;
    }

    /**
     * 子单据对应的生产订单 生产组织与库存组织过账日期Map
     * @param selectedRows 子单据
     * @param manuBills 生产订单
     * @param xmftorderEntityId 子单
     * @return 生产组织与库存组织过账日期Map
     */
    public static Map<String, Map<Long, Date>> xBillQueryBookDate(List<ExtendedDataEntity> selectedRows,
                                                                  DynamicObject[] manuBills,
                                                                  String xmftorderEntityId) {
        // Uses the same two-key layout as makeupOrgDates, so queryMaxBookDate callers read it the
        // same way.
        Map<String, Map<Long, Date>> bookdates = new HashMap<>(16);
        // 根据表体生产组织字段，查询对应的core 核算组织的本年日期范围
        Set<Long> orgIds = new HashSet<>(16);
        // 根据表体库存组织字段，存在有生产报工单手工改变过当前单据的过账年度情况，需要循环取最大的成本关账日期
        Set<Long> inwardeptIds = new HashSet<>(16);
        // Primary keys of the selected rows; the sub-bills are reloaded from storage with only the
        // fields listed below.
        Set<Object> xbillPkValues = new HashSet<>(16);
        for (ExtendedDataEntity xBill  : selectedRows) {
            xbillPkValues.add(xBill.getBillPkId());
        }
        QFilter qf = new QFilter("id", "in", xbillPkValues);
        String selectProperties = "org,treeentryentity.srcbillentryid,treeentryentity.changetype,treeentryentity.inwardept";
        DynamicObject[] xBills = BusinessDataServiceHelper.load(xmftorderEntityId, selectProperties,
                qf.toArray());
        // 收集生产组织与库存组织
        for (DynamicObject xBillNew : xBills) {
            // The sub-bill header org serves as the production org.
            DynamicObject org = xBillNew.getDynamicObject("org");
            if (null != org) {
                orgIds.add(org.getLong("id"));
            }
            DynamicObjectCollection xBillEntrys = xBillNew.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject xBillEntry : xBillEntrys) {
                if (null != xBillEntry) {
                    // The inventory org comes from the matched source entry; unmatched entries add
                    // nothing.
                    DynamicObject srcEntry = xBillEntrymatchSrcEntry(xBillEntry, manuBills);
                    if (null != srcEntry) {
                        DynamicObject inwardept = srcEntry.getDynamicObject("inwardept");
                        if (null != inwardept) {
                            inwardeptIds.add(inwardept.getLong("id"));
                        }
                    }
                }
            }
        }
        // 生产组织与过账日期Map
        Map<Long, Date> productOrgAndBookDateMap = queryProductOrgAndBookDateMap(orgIds);
        // 库存组织与过账日期Map
        Map<Long, Date> maxInvOrgAndBookDateMap = queryMaxInvOrgAndBookDateMap(inwardeptIds);
        // 生产组织与过账日期Map放入返回值Map中
        bookdates.put("productOrgAndBookDateMap", productOrgAndBookDateMap);
        // 库存组织与单据日期Map放入返回值Map中
        bookdates.put("maxInvOrgAndBookDateMap", maxInvOrgAndBookDateMap);
        // Unlike modBookDate, the inventory map here is actually queried, so inventory close dates
        // take part in later max-date lookups.
        return bookdates;
    }

    /**
     * 查询子单据及其关联的生产订单分录的最大过账日期Map
     * key：子单据分录ID
     * Value：最大过账日期
     * @param selectedRows 子单据
     * @param mftorderEntityId 生产订单实体
     * @return key：子单据分录ID Value：最大过账日期
     */
    public static Map<Long, Date> queryXbillEntryAndSrcBookDate(List<ExtendedDataEntity> selectedRows,
                                                                String mftorderEntityId) {
        // Keyed by sub-bill entry id; each value is the later close date of the header org and of
        // the source entry's inward department, without the day-after shift, and null where
        // neither has a date.
        Map<Long, Date> result = new HashMap<>(16);
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity xBill  : selectedRows) {
            // Reads the in-memory data entity of each row, while xBillQueryBookDate reloads a
            // stored copy to build its maps.
            DynamicObject xBillNew = xBill.getDataEntity();
            if (null != xBillNew) {
                DynamicObjectCollection xBillEntrys = xBillNew.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject xBillEntry : xBillEntrys) {
                    if (null != xBillEntry) {
                        // 来源生产订单分录
                        srcEntryIds.add(xBillEntry.getLong("srcbillentryid"));
                    }
                }
            }
        }
        Map<String, Map<Long, Date>> bookdates = new HashMap<>(16);
        // With no source entry ids nothing is queried and an empty map is returned.
        if (!srcEntryIds.isEmpty()) {
            // 根据子单据分录 查询对应的生产订单
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(srcEntryIds, mftorderEntityId);
            // The sub-bill entity is "om_xmftorder" for "om_mftorder" and "pom_xmftorder"
            // otherwise.
            String xmftorderEntityId = "pom_xmftorder";
            if ("om_mftorder".equals(mftorderEntityId)) {
                xmftorderEntityId = "om_xmftorder";
            }
            // 根据子单据分录 取实时的 核算组织与库存组织过账日期时间
            bookdates = xBillQueryBookDate(selectedRows, manuBills, xmftorderEntityId);

            if (bookdates != null) {
                for (ExtendedDataEntity xBill  : selectedRows) {
                    DynamicObject xBillNew = xBill.getDataEntity();
                    if (null != xBillNew) {
                        // 0 when the in-memory bill has no org.
                        long orgId = 0;
                        DynamicObject org = xBillNew.getDynamicObject("org");
                        if (null != org) {
                            orgId = org.getLong("id");
                        }
                        DynamicObjectCollection xBillEntrys = xBillNew.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject xBillEntry : xBillEntrys) {
                            if (null != xBillEntry) {
                                // 0 when no source entry matched or it has no inward department.
                                long inwardeptId = 0;
                                DynamicObject srcEntry = xBillEntrymatchSrcEntry(xBillEntry, manuBills);
                                if (null != srcEntry) {
                                    DynamicObject inwardept = srcEntry.getDynamicObject("inwardept");
                                    if (null != inwardept) {
                                        inwardeptId = inwardept.getLong("id");
                                    }
                                }
                                // 取生产组织与库存组织过账日期大的时间
                                Date entryBookDate = queryMaxBookDate(orgId, inwardeptId, bookdates.get("productOrgAndBookDateMap"),
                                        bookdates.get("maxInvOrgAndBookDateMap"));
                                result.put(xBillEntry.getLong("id"), entryBookDate);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}
