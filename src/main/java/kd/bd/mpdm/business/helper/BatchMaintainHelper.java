/*
 * Coordinates data-mutex locks for a batch maintenance page. tryLockBill locks bill heads before
 * their entries and skips any entry whose head failed. For each head it gets, it records in a
 * distributed cache that this page intends to hold it, then appends the successful locks to the
 * page cache under LOCKED_ID. releasePageMutex and releasePartMutex later read that list back and
 * release it, but keep any head lock that another page still intends to hold. Other static helpers
 * report who holds a bill lock, build a per-form local cache, load designer metadata with a
 * gray-group fallback, and refresh a grid row while keeping its focus.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.sharemeta.ShareMetaUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 批量维护辅助类
 */
public class BatchMaintainHelper {
    private final static Log logger = LogFactory.getLog(BatchMaintainHelper.class);
    /**
     *  控制组 用于单据的数据锁
     */
    public final static String BILL_GROUP_ID = "default_netctrl";

    /**
     * Lock group for entry-level locks, while heads use BILL_GROUP_ID. The same choice is made
     * when requiring, inspecting and releasing, so a lock is only found again under the group it
     * was taken in.
     */
    public final static String ENTRY_GROUP_ID = "entry_netctrl";
    /**
     * 目标实体属性
     */
    public final static String TARGET_PROP = "targetEntryProp";
    /**
     * 批量加锁成功的锁定id
     */
    public final static String LOCKED_ID = "lockedIds";
    /**
     * 操作Key
     */
    public final static String OPKEY = "batchMaintain";
    /**
     * 批量维护资源包
     */
    public final static String BD_MPDM_BUSINESS = "bd-mpdm-business";
    /**
     * 锁操作key
     */
    public final static String OPKEYNAME = "opkey";
    /**
     * 锁缓存
     */
    private static DistributeSessionlessCache sessionlessCache
            = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BatchMaintainHelper-dataMutex", new DistributeCacheHAPolicy(true, true));

    /**
     * Lifetime of page intent entries in seconds, taken from the hours in system property
     * mutex.cachetimeout_h; the default 24 gives 24*60*60 = 86400. A non-integer value makes
     * parseInt throw when the class loads.
     */
    private static final int CACHE_KEEP_TIME_S = Integer.parseInt(System.getProperty("mutex.cachetimeout_h", "24")) * 60 * 60;
    // 防止单据头锁遗留，默认最大4小时
    private static final int HEADLOCK_EXPIRE_SECONDS = 4 * 60 * 60;

    /**
     * The region comes from the current account and formId, so each form gets its own region.
     * Entries expire after 12*60*60 = 43200 seconds, and at most 10000 are kept.
     */
    public static LocalMemoryCache getLocalCache(String formId) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(12 * 60 * 60);  //缓存存活时间，超过时间失效
        info.setMaxItemSize(10000); //缓存最大条目
        String region = ShareMetaUtil.getLocalCacheRegion(CacheKeyUtil.getAcctId(), formId);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, "BatchMaintainHelper", info);
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang, boolean runtime) {
        MetadataReader reader = new MetadataReader(false, lang);
        reader.setAppGroup(AppGroupUtils.getCurrentAppGroup());
        // Reads with the type from getDataEntityType, which inside a gray app group points at the
        // gray table alias.
        AbstractMetadata metadata = reader.readMetaForMetadataDao(id, getDataEntityType(DesignFormMeta.class), runtime, false);
        // Nothing was found in the gray tables, so it retries with a fresh reader that has no app
        // group set, using the unaliased ORM type.
        if (metadata == null && AppGroupUtils.isGrayGroup()) {
            reader = new MetadataReader(false, lang);
            metadata = reader.readMetaForMetadataDao(id, OrmUtils.getDataEntityType(DesignFormMeta.class), runtime, false);
        }

        // Null when neither read found the id; otherwise the design map in the requested language.
        return metadata == null ? null : metadata.buildDesignMeta(lang);
    }

    /**
     * Returns the ORM type for cls. In a gray group it clones the type and renames the clone's
     * alias to the gray table name, leaving the shared type as it was. A clone failure is rethrown
     * as KDException.
     */
    private static IDataEntityType getDataEntityType(Class<?> cls) {
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(cls);
        if (AppGroupUtils.isGrayGroup()) {
            IDataEntityType det;
            try {
                det = (IDataEntityType) dataEntityType.clone();
            } catch (CloneNotSupportedException cloneException) {
                throw new KDException(cloneException, BosErrorCode.bOS, new Object[]{cloneException.getMessage()});
            }

            det.setAlias(AppGroupUtils.getCurrentAppGroupTableName(det.getAlias()));
            return det;
        } else {
            return dataEntityType;
        }
    }

    /**
     * 批量加锁
     *
     * @param mutexInfos 锁定的对象
     * @return 锁定失败的对象
     */
    public static List<BillMutexInfo> tryLockBill(IPageCache cache, Set<BillMutexInfo> mutexInfos) {
        List<BillMutexInfo> fails = new ArrayList<>();
        List<BillMutexInfo> success = new ArrayList<>();
        // The page id names this page in the intent entries, so release code can later remove only
        // this page's intent.
        String pageEntityLockKey = cache.getPageId();
        if (CollectionUtils.isNotEmpty(mutexInfos)) {
            // 获取非分录
            Set<BillMutexInfo> billMutexInfo = mutexInfos.stream().filter(k -> !k.isEntryId()).collect(Collectors.toSet());
            // 单据头加锁
            List<BillMutexInfo> failBills = requireMutex(billMutexInfo);
            Set<BillMutexInfo> successBills = billMutexInfo.stream().filter(k -> !failBills.contains(k)).collect(Collectors.toSet());
            // 记录锁定意向-用于锁定单据头失败时，分录锁等待释放
            successBills.forEach(su -> {
                        HashMap<String, String> dataObjIdMap = new HashMap<>(1);
                        dataObjIdMap.put(pageEntityLockKey, System.currentTimeMillis() + "");
                        // Each head this call got gets an intent entry. It is a hash at
                        // buildIntentKey with this page id as field and the lock time in
                        // milliseconds as value. Other pages on the same bill add their own
                        // fields, and filterNotLastOneHeadLock reads them on release.
                        sessionlessCache.put(buildIntentKey(su.getEntityName(), su.getId()), dataObjIdMap, CACHE_KEEP_TIME_S);
            });
            // 分录加锁
            List<String> failBillId = failBills.stream().map(BillMutexInfo::getId).collect(Collectors.toList());
            // 单据头加锁失败时，不加分录锁
            Set<BillMutexInfo> noTryEntryMutexInfos = mutexInfos.stream().filter(k -> k.isEntryId() && failBillId.contains(k.getParentId())).collect(Collectors.toSet());
            // 可加锁分录
            Set<BillMutexInfo> entryMutexInfos = mutexInfos.stream().filter(k -> k.isEntryId() && !failBillId.contains(k.getParentId())).collect(Collectors.toSet());
            // Entries whose parent head failed were set aside above; they count as failures
            // without a lock attempt, and no error message is written for them.
            List<BillMutexInfo> failEntrys = requireMutex(entryMutexInfos);
            // 合并失败记录
            fails.addAll(failBills);
            fails.addAll(failEntrys);
            // Example: heads H1 succeeds and H2 fails, with entry E1 under H1 and E2 under H2. E2
            // is never tried, fails holds H2, E2 and E1 if its lock failed, and every other item
            // becomes a success.
            fails.addAll(noTryEntryMutexInfos);
            // 加锁成功的明细
            success.addAll(mutexInfos.stream().filter(k -> !fails.contains(k)).collect(Collectors.toList()));
        }

        //保存加锁成功的锁
        String lockedIds = cache.get(LOCKED_ID);
        // With no stored list the successes start one; otherwise they are appended, so repeated
        // calls accumulate. This runs even for empty input, storing an empty list.
        if (StringUtils.isEmpty(lockedIds)) {
            cache.put(LOCKED_ID, SerializationUtils.serializeToBase64(success));
        } else {
            List<BillMutexInfo> requiredIds = (List<BillMutexInfo>) SerializationUtils.deSerializeFromBase64(lockedIds);
            requiredIds.addAll(success);
            cache.put(LOCKED_ID, SerializationUtils.serializeToBase64(requiredIds));
        }
        // Only failures are returned; the successes are reachable through LOCKED_ID in the page
        // cache.
        return fails;
    }

    /**
     * 单据锁/分录锁锁定
     *
     * @return 获取失败数据
     */
    public static List<BillMutexInfo> requireMutex(Set<BillMutexInfo> billMutexInfos) {
        List<BillMutexInfo> fails = new ArrayList<>();
        List<Map<String, Object>> requireParams = new ArrayList<>();
        billMutexInfos.forEach(billInfo -> {
            Map<String, Object> requireParam = new HashMap<>();
            requireParam.put("dataObjId", billInfo.getId());
            // The mutex receives the entry number for entries and the bill number for heads.
            requireParam.put("dataObjNumber", billInfo.isEntryId() ? billInfo.getEntryNo() : billInfo.getBillNo());
            requireParam.put("groupId", billInfo.isEntryId() ? ENTRY_GROUP_ID : BILL_GROUP_ID);
            requireParam.put("entityKey", billInfo.getEntityName());
            requireParam.put("operationKey", OPKEY);
            requireParam.put("isStrict", true);
            requireParams.add(requireParam);
        });
        // Maps result keys back to their infos. Collectors.toMap without a merge function throws
        // IllegalStateException when two infos share an id, before any lock is requested.
        Map<String, BillMutexInfo> idBillMutex = billMutexInfos.stream().collect(Collectors.toMap(BillMutexInfo::getId, mutexInfo -> mutexInfo));
        // Empty input returns an empty list without creating a DataMutex.
        if (requireParams.size() > 0) {
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(requireParams);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    BillMutexInfo billMutexInfo = idBillMutex.get(objId);
                    if (!ret) {
                        // 获取锁定信息
                        String groupId = billMutexInfo.isEntryId() ? ENTRY_GROUP_ID : BILL_GROUP_ID;
                        Map<String, String> lockInfo = dataMutex.getLockInfo(objId, groupId, billMutexInfo.getEntityName());
                        // 加锁失败，需要记录锁定的原因：分录一定失败，单据锁需要判断锁定是否是本操作发起的单据锁
                        if ((!billMutexInfo.isEntryId() && lockInfo == null)
                                || (!billMutexInfo.isEntryId() && lockInfo != null && (lockInfo.get(OPKEYNAME) == null || !lockInfo.get(OPKEYNAME).contains(OPKEY)))
                                || billMutexInfo.isEntryId()) {
                            recordFailInfo(lockInfo, billMutexInfo);
                            fails.add(billMutexInfo);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
                // Any exception marks every info not yet failed as failed, so callers treat the
                // whole set as not locked; no message is written for these.
                billMutexInfos.stream().filter(k -> !fails.contains(k)).forEach(fails::add);
            }
        }
        return fails;
    }

    /**
     * Fills billMutexInfo's errMsg from the holder's lock info, naming the holder and the record
     * where possible.
     */
    private static void recordFailInfo(Map<String, String> lockInfo, BillMutexInfo billMutexInfo) {
        StringBuilder errMsg = new StringBuilder();
        // 锁定信息拼接
        if (lockInfo != null) {
            long userId = 0L;
            try {
                // A missing or non-numeric userid makes Long.parseLong throw
                // NumberFormatException. It is logged, userId stays 0, and no name is added.
                userId = Long.parseLong(lockInfo.get("userid"));
                MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                if (userObj != null) {
                    errMsg.append(userObj.getString("name")).append(" ");
                }
            } catch (NumberFormatException e) {
                logger.warn(e);
            }
            if (billMutexInfo.isEntryId()) {
                errMsg.append(String.format(ResManager.loadKDString("正在编辑【%1$s】分录【%2$s】记录，", "BatchMaintainHelper_1", BD_MPDM_BUSINESS), billMutexInfo.getBillNo(), billMutexInfo.getSeq()));
            } else {
                errMsg.append(String.format(ResManager.loadKDString("正在编辑【%s】记录，", "BatchMaintainHelper_2", BD_MPDM_BUSINESS), billMutexInfo.getBillNo()));
            }
            // Compares the holder with the current user as strings. The same user is told to retry
            // or force out the other login; anyone else is told to retry or contact the
            // administrator. After a parse failure the comparison is against "0".
            if (RequestContext.get().getUserId() != null && RequestContext.get().getUserId().equals(userId + "")) {
                errMsg.append(ResManager.loadKDString("请稍后再试或强制踢出另一个登录用户。", "BatchMaintainHelper_3", BD_MPDM_BUSINESS));
            } else {
                errMsg.append(ResManager.loadKDString("请稍后再试或联系系统管理员。", "BatchMaintainHelper_4", BD_MPDM_BUSINESS));
            }
        } else {
            // Without lock info only a generic locked message is written, adding the entry's seq
            // for entries.
            if (billMutexInfo.isEntryId()) {
                errMsg.append(String.format(ResManager.loadKDString("该对象【%1$s】分录【%2$s】被锁定，请稍后再试，或联系系统管理员。", "BatchMaintainHelper_5", BD_MPDM_BUSINESS), billMutexInfo.getBillNo(), billMutexInfo.getSeq()));
            } else {
                errMsg.append(String.format(ResManager.loadKDString("该对象【%s】被锁定，请稍后再试，或联系系统管理员。", "BatchMaintainHelper_6", BD_MPDM_BUSINESS), billMutexInfo.getBillNo()));
            }
        }
        billMutexInfo.setErrMsg(errMsg.toString());
    }

    /**
     * 页面关闭的时候，释放所有加锁成功数据
     */
    public static void releasePageMutex(IPageCache cache) {
        String s = cache.get(LOCKED_ID);
        String billLockKey = cache.getPageId();
        if (StringUtils.isNotEmpty(s)) {
            List<BillMutexInfo> requiredIds = (List<BillMutexInfo>) SerializationUtils.deSerializeFromBase64(s);
            // Must run before releasing. It drops this page's intent and removes from the list any
            // head that another page still intends to hold, so those heads stay locked.
            filterNotLastOneHeadLock(requiredIds, billLockKey);
            releaseMutexBatch(requiredIds);
            // The whole LOCKED_ID key goes, including heads kept for other pages.
            cache.remove(LOCKED_ID);
        }
    }

    /**
     * 释放部分加锁数据
     */
    public static void releasePartMutex(IPageCache cache, List<BillMutexInfo> partLockedInfo) {
        // A null list does nothing.
        if (partLockedInfo != null) {
            String billLockKey = cache.getPageId();
            // The filter removes items from partLockedInfo itself, so the caller's list changes.
            filterNotLastOneHeadLock(partLockedInfo, billLockKey);
            releaseMutexBatch(partLockedInfo);
            // 剔除所有成功的数据，包含分录和单据锁
            List<String> lockedIds = partLockedInfo.stream().map(BillMutexInfo::getId).collect(Collectors.toList());

            String s = cache.get(LOCKED_ID);
            if (StringUtils.isNotEmpty(s)) {
                List<BillMutexInfo> requiredIds = (List<BillMutexInfo>) SerializationUtils.deSerializeFromBase64(s);
                requiredIds.removeIf(o -> lockedIds.contains(o.getId()));
                cache.put(LOCKED_ID, SerializationUtils.serializeToBase64(requiredIds));
            }
        }
    }

    /**
     * 过滤非最后一个存在缓存中的头锁
     */
    private static void filterNotLastOneHeadLock(List<BillMutexInfo> requiredIds, String billLockKey) {
        if (requiredIds != null) {
            // 如果是单据头锁移除本页面的集合之后，还有别的锁存在，就不去释放锁了(存在多开的情况)
            requiredIds.removeIf(mutexInfo -> {
                if (!mutexInfo.isEntryId()) {
                    // 存在先移除操作，移除后还有其他页面锁住该数据，不进行锁释放
                    sessionlessCache.remove(buildIntentKey(mutexInfo.getEntityName(), mutexInfo.getId()), billLockKey);
                    Map<String, String> lockHold = sessionlessCache.getAll(buildIntentKey(mutexInfo.getEntityName(), mutexInfo.getId()));
                    if (lockHold != null){
                        List<String> del = new ArrayList<>(4);
                        // 剔除过期缓存，同时缓存机制也会自动清理
                        for (Map.Entry<String, String> lockEntry : lockHold.entrySet()) {
                            String pageId = lockEntry.getKey();
                            String time = lockEntry.getValue();
                            // The quotient is in seconds (ms / 1000) and is compared with
                            // HEADLOCK_EXPIRE_SECONDS = 14400. An entry written 600000 ms ago
                            // gives 600 and is kept. One written 18000000 ms ago gives 18000 and
                            // is removed from the cache and from the local copy.
                            long diffInMinutes = (System.currentTimeMillis() - Long.parseLong(time)) / 1000;
                            if (diffInMinutes > HEADLOCK_EXPIRE_SECONDS) {
                                sessionlessCache.remove(buildIntentKey(mutexInfo.getEntityName(), mutexInfo.getId()), pageId);
                                del.add(pageId);
                            }
                        }
                        del.forEach(lockHold::remove);
                    }
                    // True removes the head from the release list, since another page's intent is
                    // still live. Entries always return false and are released.
                    return lockHold != null && lockHold.size() > 0;
                }
                return false;
            });
        }
    }

    /**
     * 批量释放所有锁
     * 释放失败时记录日志
     * @param requiredIds 加锁成功的对象
     */
    public static void releaseMutexBatch(List<BillMutexInfo> requiredIds) {
        if (requiredIds == null) {
            return;
        }

        List<Map<String, Object>> releaseMutexList = new ArrayList<>(8);
        requiredIds.forEach(mutexInfo -> {
            Map<String, Object> releaseParam = new HashMap<>();
            releaseParam.put("dataObjId", mutexInfo.getId());
            releaseParam.put("groupId", mutexInfo.isEntryId() ? ENTRY_GROUP_ID : BILL_GROUP_ID);
            releaseParam.put("entityKey", mutexInfo.getEntityName());
            releaseParam.put("operationKey", OPKEY);
            releaseMutexList.add(releaseParam);
        });
        Map<String, BillMutexInfo> idBillMutex = requiredIds.stream()
                .collect(Collectors.toMap(BillMutexInfo::getId, mutexInfo -> mutexInfo, (exist, replace) -> replace));
        if (releaseMutexList.size() > 0) {
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(releaseMutexList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    String objId = releaseItem.getKey();
                    boolean releaseRet = releaseItem.getValue();
                    BillMutexInfo mutex = idBillMutex.get(objId);
                    if (!releaseRet) {
                        // Failed releases are only logged at info level, and exceptions below are
                        // logged and swallowed, so callers never see either.
                        logger.info("batch release mutex [{}]-[{}]-[{}] fail", mutex.getEntityName(), mutex.isEntryId() ? "entryId" : "billId", objId);
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * 检验指定单据是否已经被当前用户锁定
     * 页面唯一锁判定依赖于 加锁的时候的单据锁
     *
     * @param viewPageId   视图页面id
     * @param entityName   实体编码
     * @param objId        单据ID
     * @param errMsg       锁定异常信息
     * @return true 当前用户已经对该对象进行了编辑操作锁 false 没有锁
     */
    public static boolean checkLockedForSameUser(String viewPageId, String entityName,String objId, StringBuilder errMsg) {
        boolean locked = false;
        // 仅在未开启意向锁的情况下判定
        if (!MutexHelper.isOpenIntentLocks()){
            String pageId = generatePage4ListOp(viewPageId, entityName, objId);
            FormShowParameter fs = SessionManager.getCurrent().getFormShowParameter(pageId);
            // If the page built from the view page, entity and object id is open in the current
            // global session, it returns false: the lock belongs to this session's own view.
            if (fs != null && fs.getSessionId().equals(RequestContext.get().getGlobalSessionId())) {
                return locked;
            }

            try (DataMutex dataMutex = DataMutex.create()) {
                // Same value as BILL_GROUP_ID, so only head locks are inspected.
                String groupId = "default_netctrl";
                Map<String, String> lockInfo = dataMutex.getLockInfo(objId, groupId, entityName);
                if (lockInfo != null) {
                    // A missing or non-numeric userid throws here; the exception is caught below
                    // and the result stays false.
                    long userId = Long.parseLong(lockInfo.get("userid"));
                    // 判定是否存在当前用户加锁操作
                    if (userId == RequestContext.get().getCurrUserId()) {
                        locked = true;
                        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                        Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                        DynamicObject userObj = cacheUserObjs.get(userId);
                        if (userObj != null) {
                            errMsg.append(userObj.getString("name")).append(" ");
                        }
                        errMsg.append(ResManager.loadKDString("正在编辑该记录，请稍后再试。", "BatchMaintainHelper_7", BD_MPDM_BUSINESS));
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return locked;
    }

    /**
     * 删除或其他操作的时候，需要校验是否在批量维护里面使用
     *
     * @param entityName   实体编码
     * @param objId        单据ID
     * @param errMsg       锁定异常信息
     * @return true 该对象被批量维护锁定 false 没有锁
     */
    public static boolean checkLockedByBatchOp(String entityName, String objId, StringBuilder errMsg) {
        boolean locked = false;

        try (DataMutex dataMutex = DataMutex.create()) {
            String groupId = "default_netctrl";
            Map<String, String> lockInfo = dataMutex.getLockInfo(objId, groupId, entityName);
            if (lockInfo != null) {
                // Requires exact equality with OPKEY, whereas requireMutex accepts an opkey that
                // merely contains it.
                if (OPKEY.equals(lockInfo.get(OPKEYNAME))){
                    locked = true;
                    long userId = Long.parseLong(lockInfo.get("userid"));
                    MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                    Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                    DynamicObject userObj = cacheUserObjs.get(userId);
                    if (userObj != null) {
                        errMsg.append(userObj.getString("name")).append(" ");
                    }
                    errMsg.append(ResManager.loadKDString("正在批量编辑该记录，请稍后再试。", "BatchMaintainHelper_8", BD_MPDM_BUSINESS));
                }
            }
        } catch (Exception e) {
            // Errors are logged and locked keeps its current value. A failure after the match,
            // such as a bad userid, still returns true with no message.
            logger.error(e);
        }
        return locked;
    }

    /**
     * 构建缓存锁缓存Key
     */
    public static String buildIntentKey(String entityKey, String dataObjId) {
        // Example: account 1, entity "ent_a" and id "100" give "IMUTEX:1:ent_a_YX:100". The same
        // entity and id from any page map to one key, so pages share it as fields.
        RequestContext rc = RequestContext.get();
        StringBuilder intentKey = new StringBuilder();
        intentKey.append("IMUTEX:")
                .append(rc.getAccountId()).append(':')
                .append(entityKey).append("_YX").append(':')
                .append(dataObjId);
        return intentKey.toString();
    }

    private static String generatePage4ListOp(String pageId, String viewBillFormId, Object pkValue) {
        // Slashes are stripped only from String keys. For example, page "p1", form "ent" and key
        // "a/b" give "p1_ent_ab".
        if (pkValue instanceof String) {
            pkValue = pkValue.toString().replace("/", "");
        }
        return pageId + "_" + viewBillFormId + "_" + pkValue;
    }

    public static void updateViewAndReFocus(IFormView view, String entryGridName, int updateRow) {
        AbstractGrid grid = view.getControl(entryGridName);
        // The focused row is read before the refresh so that the same row can be reselected
        // afterwards.
        int focusRow = grid.getEntryState().getFocusRow();
        view.updateView(entryGridName, updateRow);
        grid.selectRows(focusRow);
    }

}
