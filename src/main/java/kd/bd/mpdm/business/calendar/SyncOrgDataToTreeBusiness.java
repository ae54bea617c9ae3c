/*
 * Rebuilds the whole maintenance-history tree from organization structure data. syncOrgData reads
 * two structure views and merges them with mergeOrgData. It keeps the hand-added history rows,
 * deletes every existing tree row, then recreates org nodes (type A) and links them through
 * refreshTreePath. Workshop nodes (type B) and work-center nodes (type C) are then hung beneath
 * them, and all nodes are saved in one call. Every new node sits in one map keyed by org, workshop
 * or work-center id, which is how children find their parent node. getOrgDatas reads the saved
 * tree back, limited to the orgs the current user is permitted.
 */
package kd.bd.mpdm.business.calendar;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.EcoCommonHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 组织数据同步到维护历史
 */
public class SyncOrgDataToTreeBusiness {

    //维护历史
    private static final String ENTITY_TREE = "mpdm_org_workcenter_tree";

    //工作中心
    private static final String ENTITY_WORKCENTER = "mpdm_workcentre";

    //车间
    private static final String ENTITY_WORKSHOP = "mpdm_workshopsetup";

    /**
     * 组织结构查询属性
     */
    private String getOrgSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",org.id orgId");
        sb.append(",org.number orgNumber");
        sb.append(",org.name orgName");
        sb.append(",parent parentId");
        sb.append(",level");
        sb.append(",longnumber");
        sb.append(",fullname");
        sb.append(",isleaf");
        return sb.toString();
    }

    /**
     * 维护历史查询属性
     */
    private String getTreeSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",number");
        sb.append(",name");
        sb.append(",issyncdata");
        sb.append(",workshop");
        sb.append(",workcenter");
        sb.append(",org");
        sb.append(",parentorg");
        sb.append(",level");
        sb.append(",longnumber");
        sb.append(",isleaf");
        sb.append(",parent");
        sb.append(",type");
        sb.append(",enable");
        sb.append(",status");
        sb.append(",masterid");
        sb.append(",creator");
        sb.append(",createtime");
        sb.append(",fullname");
        sb.append(",modifier");
        sb.append(",modifytime");
        return sb.toString();
    }

    /**
     * 工作中心查询属性
     */
    private String getWcSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",createorg");
        sb.append(",number");
        sb.append(",name");
        sb.append(",workshop");
        return sb.toString();
    }

    /**
     * 车间查询属性
     */
    private String getWorkShopSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",createorg");
        sb.append(",workshoporg.number number");
        sb.append(",workshoporg.name name");
        return sb.toString();
    }

    /**
     * 获取有效数据过滤条件
     */
    private QFilter getEnableQFiter(){
        // Only rows with enable "1" and status C count as valid; this test is combined with the
        // create-org filter for both workshops and work centers.
        QFilter qf = new QFilter("enable", "=", "1");
        qf.and(new QFilter("status", "=", "C"));
        return qf;
    }

    /**
     * 创建组织的有效数据过滤条件
     */
    private QFilter getCreateOrgQFiter(Set<Long> orgIdSet){
        // Adds the validity test to the org id set, so workshops and work centers are found only
        // for orgs that are nodes in the rebuilt tree.
        QFilter qf = new QFilter("createorg", "in", orgIdSet);
        qf.and(getEnableQFiter());
        return qf;
    }

    /**
     * 根据组织查询工作中心
     */
    private DynamicObjectCollection queryWorkCenterDataByOrg(Set<Long> orgIdSet){
        QFilter qf = getCreateOrgQFiter(orgIdSet);
        DynamicObjectCollection workCenterDatas = QueryServiceHelper.query(ENTITY_WORKCENTER, getWcSelectProperties(), new QFilter[]{qf},"number");
        return  workCenterDatas;
    }

    /**
     * 根据组织查询车间
     */
    private DynamicObjectCollection queryWorkShopDataByOrg(Set<Long> orgIdSet){
        QFilter qf = getCreateOrgQFiter(orgIdSet);
        DynamicObjectCollection workshopDatas = QueryServiceHelper.query(ENTITY_WORKSHOP, getWorkShopSelectProperties(), new QFilter[]{qf},"number");
        return workshopDatas;
    }

    /**
     * 组织架构的层次树集合
     * @param viewId    组织架构id
     * @param qfilter   其他过滤
     */
    private DynamicObjectCollection queryNewOrgDatas(Long viewId,QFilter qfilter){
        // Rows come from bos_org_structure for the given view, optionally narrowed by qfilter.
        // Frozen rows are excluded, and a null isfreeze counts as not frozen. Sorting by level and
        // then longnumber puts upper levels first, and mergeOrgData takes its root from the first
        // row.
        QFilter filterTreetype = new QFilter("view", "=", viewId);
        if (qfilter != null) {
            filterTreetype = filterTreetype.and(qfilter);
        }
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);
        DynamicObjectCollection newOrgDatas = QueryServiceHelper.query("bos_org_structure", getOrgSelectProperties(), new QFilter[]{filterTreetype, freezeFilter},"level,longnumber");
        return newOrgDatas;
    }

    /**
     * 构造新的组织数据
     */
    private DynamicObject buildOrgDataByHis(DynamicObject hisTree){
        // Copies header values from a hand-added history row into a fresh tree object through
        // EcoCommonHelper, then clears parent so refreshTreePath can reattach the node inside the
        // rebuilt tree.
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(ENTITY_TREE);
        EcoCommonHelper.putHeadProperties(hisTree, tree, null);
        tree.set("parent", null);
        return tree;
    }

    /**
     * 初始化历史记录
     */
    private DynamicObject buildTreeData(Long id,Long currentUserId,Date currentDate){
        // Each generated node uses the preallocated id as both id and masterid, the current user
        // and time as creator data, and starts with the sync flag set, enabled, status C and type
        // A. Callers overwrite the type for workshops and work centers.
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(ENTITY_TREE);
        tree.set("id", id);
        tree.set("masterid", id);
        tree.set("creator", currentUserId);
        tree.set("createtime", currentDate);
        tree.set("issyncdata", true);
        tree.set("enable", "1");
        tree.set("status", "C");
        tree.set("type", "A");
        return tree;
    }

    /**
     * 找到最近的父节点
     * @param oldParentId   父节点层次数据id
     */
    public  Long getNearParentId(Long oldParentId, Set<Long> orgIdSetA, Long rootId){
        // Climbs at most 20 levels. Each pass looks up the row of view 914427355726916608 whose
        // org equals the current id and moves to its parentId. The first ancestor found in set A
        // is returned. If the chain ends or 20 passes go by, rootId is returned, so the row ends
        // up under the root of A.
        int i =0;
        while(i < 20){
            i++;
            DynamicObjectCollection coll = queryNewOrgDatas(914427355726916608L,new QFilter("org", "=", oldParentId));
            if(coll == null || coll.isEmpty()){
                break;
            }
            //取父节点
            oldParentId = coll.get(0).getLong("parentId");
            if(orgIdSetA.contains(oldParentId)){
                return oldParentId;
            }
        }
        return rootId;
    }

    /**
     * 合并系统部门A、自定义组织B的数据，保证父子关系，最终返回A
     */
    public DynamicObjectCollection mergeOrgData(DynamicObjectCollection orgColA, DynamicObjectCollection orgColB){
        // orgCol is the same collection object as orgColA, so B rows are appended to the caller's
        // A itself. rootId is the org id of A's first row, or 0 when A is empty; orgColA must not
        // be null.
        DynamicObjectCollection orgCol = orgColA;
        Long rootId = 0L;
        if(!orgColA.isEmpty()){
            rootId = orgColA.get(0).getLong("orgId");
        }

        if(orgColB == null || orgColB.isEmpty()){
            return orgCol;
        }
        Set<Long> orgIdSetA = orgColA.stream().map(p->{return p.getLong("orgId");}).collect(Collectors.toSet());
        Set<Long> orgIdSetB = orgColB.stream().map(p->{return p.getLong("orgId");}).collect(Collectors.toSet());
        for (DynamicObject obj : orgColB) {
            Long orgId = obj.getLong("orgId");
            //过滤无效数据
            if(orgId == null || orgId.equals(0L) || orgIdSetA.contains(orgId)){
                continue;
            }
            Long parentId = obj.getLong("parentId");
            if(parentId != null && !parentId.equals(0L)){
                // 如果父节点不在A中，且不在B里，找出最近可用的父节点
                if(!orgIdSetA.contains(parentId) && !orgIdSetB.contains(parentId)){
                    obj.set("parentId",getNearParentId(parentId, orgIdSetA,rootId));
                }
            }
            orgCol.add(obj);
        }
        return orgCol;
    }

    /**
     * 组织维护，数据同步
     */
    public void syncOrgData(){
        //1、存在组织架构：获取分层树集合
        DynamicObjectCollection orgColA = queryNewOrgDatas(4L,null);
        DynamicObjectCollection orgColB = queryNewOrgDatas(914427355726916608L,null);

        //分层树数据合并
        DynamicObjectCollection orgCol = mergeOrgData(orgColA,orgColB);

        //2、获取维护历史中人为手工新增的组织数据
        QFilter qf = new QFilter("id", ">", 0L);
        QFilter qf2 = new QFilter("issyncdata", "=", false);
        // Hand-added rows (sync flag false) must be loaded before the delete below, because that
        // delete removes every row with id above 0, synced or not.
        DynamicObject[] hisHandTreeColl = BusinessDataServiceHelper.load(ENTITY_TREE, getTreeSelectProperties(), new QFilter[]{qf,qf2});

        //2、删除维护历史全部组织维护信息
        DeleteServiceHelper.delete(ENTITY_TREE, new QFilter[]{qf});

        // orgIdSet holds only structure orgs and decides which hand-added rows survive.
        // allOrgIdSet also receives the surviving hand-added orgs and drives the workshop and
        // work-center queries.
        Set<Long> orgIdSet = orgCol.stream().map(p->{return p.getLong("orgId");}).collect(Collectors.toSet());
        Set<Long> allOrgIdSet = new HashSet<>(128);
        allOrgIdSet.addAll(orgIdSet);

        Date currentDate = new Date();
        Long currentUserId = RequestContext.get().getCurrUserId();
        Map<Long,DynamicObject> treeMap = new HashMap<>(128);
        Map<Long,Long> parentOrgIdMap = new HashMap<>(128);
        //3、存在组织，插入维护历史
        long[] ids = ORM.create().genLongIds(ENTITY_TREE,orgCol.size());
        int i = 0;
        for (DynamicObject obj : orgCol) {
            Long id = ids[i];
            Long orgId = obj.getLong("orgId");
            if(orgId == null || orgId.equals(0L)){
                continue;
            }
            Long parentId = obj.getLong("parentId");

            DynamicObject tree = buildTreeData(id,currentUserId,currentDate);
            tree.set("number", obj.getString("orgNumber"));
            tree.set("name", obj.getString("orgName"));
            tree.set("level", obj.getInt("level"));
            tree.set("org", orgId);
            tree.set("parentorg", parentId);
            tree.set("longnumber", obj.getString("longnumber"));
            tree.set("fullname", obj.getString("fullname"));
            tree.set("isleaf", obj.getBoolean("isleaf"));
            // Top-level rows get an explicit null parent. For the others, parentId is only
            // recorded in parentOrgIdMap, and refreshTreePath attaches the parent object later.
            if (parentId == null || parentId.equals(0L)) {
                tree.set("parent", null);
            }
            treeMap.put(orgId,tree);
            parentOrgIdMap.put(orgId,parentId);
            i++;
        }

        //处理人为手工新增的组织（即在组织架构中不存在的数据）
        for (DynamicObject hisTree : hisHandTreeColl) {
            Long hisOrgId = getDynamicObjectId(hisTree.getDynamicObject("org"));
            Long hisOrgParentId = getDynamicObjectId(hisTree.getDynamicObject("parentorg"));
            // A hand-added org that is also in the structure is dropped, since its node was
            // already rebuilt above. Otherwise it is kept as a leaf org node with its stored
            // parent org.
            if(!orgIdSet.contains(hisOrgId)){
                DynamicObject tree = buildOrgDataByHis(hisTree);
                tree.set("isleaf", true);
                tree.set("type", "A");
                treeMap.put(hisOrgId,tree);
                parentOrgIdMap.put(hisOrgId,hisOrgParentId);
                allOrgIdSet.add(hisOrgId);
            }
        }

        Set<Long> visitedOrgIdSet = new HashSet<>(128);
        // Runs once every org node, from the structure or hand-added, is in the map, so each one
        // can find its parent. An org whose parent is not in the map keeps the level and
        // longnumber it was built with.
        for (Map.Entry<Long, DynamicObject> entrys: treeMap.entrySet()) {
            refreshTreePath(entrys.getKey(), treeMap, parentOrgIdMap, visitedOrgIdSet);
        }

        //查询车间
        DynamicObjectCollection workShopDatas = queryWorkShopDataByOrg(allOrgIdSet);
        // Workshops are placed before work centers, so a work center whose workshop is found can
        // hang under that workshop's node.
        if(!workShopDatas.isEmpty()){
            ids = ORM.create().genLongIds(ENTITY_TREE,workShopDatas.size());
            i = 0;
            for (DynamicObject workShop : workShopDatas) {
                Long workShopId = workShop.getLong("id");
                Long createorgId = workShop.getLong("createorg");
                Long id = ids[i];
                DynamicObject tree = buildTreeData(id,currentUserId,currentDate);
                tree.set("number", workShop.getString("number"));
                tree.set("name", workShop.getString("name"));
                tree.set("workshop", workShopId);
                tree.set("org", createorgId);
                tree.set("parentorg", 0L);
                tree.set("isleaf", true);
                tree.set("type", "B");
                treeMap.put(workShopId,tree);
                // A workshop hangs under the node of its create org. Its level is one more than
                // that node's, and its longnumber extends the parent's with "!", e.g. "01!02" with
                // number "WS1" gives "01!02!WS1". If the org has no node, the workshop is left
                // without parent and level.
                DynamicObject parentTree = treeMap.get(createorgId);
                if(parentTree != null){
                    tree.set("parent", parentTree);
                    tree.set("level", parentTree.getInt("level") + 1);
                    tree.set("longnumber", parentTree.getString("longnumber") + "!" + tree.getString("number"));
                    parentTree.set("isleaf", false);
                }
                i++;
            }
        }

        //查询工作中心
        DynamicObjectCollection workCenterDatas = queryWorkCenterDataByOrg(allOrgIdSet);
        if(!workCenterDatas.isEmpty()){
            ids = ORM.create().genLongIds(ENTITY_TREE,workCenterDatas.size());
            i = 0;
            for (DynamicObject workCenter : workCenterDatas) {
                Long workCenterId = workCenter.getLong("id");
                Long createorgId = workCenter.getLong("createorg");
                Long workshopId = workCenter.getLong("workshop");
                if(workshopId != null && !workshopId.equals(0L)){
                    // A workshop id with no node in the map is reset to 0, so the work center
                    // falls back to its create org as parent below.
                    if(!treeMap.containsKey(workshopId))workshopId=0L;
                }
                Long id = ids[i];
                DynamicObject tree = buildTreeData(id,currentUserId,currentDate);
                tree.set("number", workCenter.getString("number"));
                tree.set("name", workCenter.getString("name"));
                tree.set("workcenter", workCenterId);
                tree.set("workshop", workshopId);
                tree.set("org", createorgId);
                tree.set("parentorg", 0L);
                tree.set("isleaf", true);
                tree.set("type", "C");
                treeMap.put(workCenterId,tree);
                Long keyIds = (workshopId != null && !workshopId.equals(0L))? workshopId : createorgId;
                DynamicObject parentTree = treeMap.get(keyIds);
                if(parentTree != null){
                    tree.set("parent", parentTree);
                    tree.set("level", parentTree.getInt("level") + 1);
                    tree.set("longnumber", parentTree.getString("longnumber") + "!" + tree.getString("number"));
                    parentTree.set("isleaf", false);
                }
                i++;
            }
        }

        // One save writes the org, workshop and work-center nodes together, and their parent
        // fields point at node objects in the same batch.
        Collection<DynamicObject> colls = treeMap.values();
        SaveServiceHelper.save(colls.toArray(new DynamicObject[colls.size()]));
    }



    /**
     * 先处理父节点，再设置当前节点的父节点、长编码和级次
     */
    private void refreshTreePath(Long orgId, Map<Long,DynamicObject> treeMap, Map<Long,Long> parentOrgIdMap, Set<Long> visitedOrgIdSet) {
        // The visited set means each org is processed once and stops recursion around a parent
        // cycle. Recursing into the parent first makes its longnumber and level final before the
        // child copies them. For example, a parent at level 2 with longnumber "01!05" and a child
        // numbered "07" give the child level 3 and "01!05!07", and the parent stops being a leaf.
        if(!visitedOrgIdSet.add(orgId))return;
        Long parentId = parentOrgIdMap.get(orgId);
        if(parentId == null)return;
        DynamicObject parentTree = treeMap.get(parentId);
        if(parentTree == null)return;
        refreshTreePath(parentId, treeMap, parentOrgIdMap, visitedOrgIdSet);
        DynamicObject tree = treeMap.get(orgId);
        tree.set("parent", parentTree);
        tree.set("longnumber", parentTree.getString("longnumber") + "!" + tree.getString("number"));
        tree.set("level", parentTree.getInt("level") + 1);
        parentTree.set("isleaf", false);
    }

    /**
     * 获取维护历史父节点
     */
    public static long getParentOrgId(Long id) {
        // Looks up the org node (type A) for the given org and returns its parent value, or 0 when
        // there is no such node.
        String selectFields = "parent";
        QFilter qfA = new QFilter("org", "=", id);
        QFilter qfB = new QFilter("type", "=", "A");
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY_TREE, selectFields, new QFilter[]{qfA, qfB});
        return org==null? 0L:org.getLong("parent");
    }

    /**
     * Returns 0 for null; otherwise returns the primary key cast to Long.
     */
    public static Long getDynamicObjectId(DynamicObject dy){
        Long id = 0L;
        if(dy != null){
            id = (Long)dy.getPkValue();
        }
        return id;
    }

    /**
     * 获取维护历史组织维护结构用于页面展示树
     */
    public DynamicObjectCollection getOrgDatas(String appid) {
        String orderBy = "level,type,longnumber,number";
        HasPermOrgResult hasPermOrgResult = getPermissionOrgs(appid);
        DynamicObjectCollection coll;
        // When the user has permission on all orgs, the query runs with no filter; otherwise only
        // nodes of permitted orgs are returned. The order is level, type, longnumber, then number,
        // so upper levels come first. Within a level, the type codes sort orgs before workshops
        // before work centers.
        QFilter[] qf = null;
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter filterOrg = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            qf=new QFilter[]{filterOrg};
        }
        coll  = QueryServiceHelper.query(ENTITY_TREE, getTreeSelectProperties(), qf,orderBy);
        return coll;
    }

    /**
     * 查询用户权限下的组织集合
     */
    public HasPermOrgResult getPermissionOrgs(String appid) {
        RequestContext requestContext = RequestContext.get();
        long userID = requestContext.getCurrUserId();
        String formId = "mpdm_calendar_setting";
        // An empty appid falls back to a fixed app id; the form id and the other arguments are
        // fixed.
        return PermissionServiceHelper.getAllPermOrgs(userID, "15", StringUtils.isEmpty(appid) ? "0efa1992000000ac" : appid, formId, "47150e89000000ac");
    }



}
