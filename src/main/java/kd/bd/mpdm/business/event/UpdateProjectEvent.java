/*
 * When mpdm_materialmtcinfo or mpdm_mrtype records change, copies their model fields onto the
 * pmpd_project records that reference them and saves those projects. The business keys are parsed
 * to Long IDs. Equipment-info changes match projects through devices and also reset fixdevicetype
 * and egmodelone, while model-type changes match through fixdevicetype and touch only the four
 * model fields. Both paths first build an ID-keyed map of UpdateModel from a query, then load the
 * projects, fill them from the map and save them in one call. Other entities change nothing, and
 * the interface's default handleEvent result is returned.
 */
package kd.bd.mpdm.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * desc:        更新项目
 * </p>
 */
public class UpdateProjectEvent implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // 处理事件
        EntityEvent event = (EntityEvent) evt;
        // 业务主键
        List<String> businesskeys = event.getBusinesskeys();
        List<Long> ids = new ArrayList<>(8);

        // With no business keys nothing is updated and the default result is returned; a key that
        // is not a number makes Long.parseLong throw.
        if (businesskeys == null) {
            return IEventServicePlugin.super.handleEvent(evt);
        }
        // 使用forEach方法将字符串转换为长整型并添加到列表中
        businesskeys.forEach(id -> ids.add(Long.parseLong(id)));

        // 实体 mpdm_materialmtcinfo 机型信息 mpdm_mrtype 设备型号信息
        String entityNumber = event.getEntityNumber();
        // 根据机型信息和设备型号更新项目数据
        if (StringUtils.equals("mpdm_materialmtcinfo", entityNumber)) {
            // 更新项目数据
            updateProjectWithMaterialMtcInfo(ids);
        } else if (StringUtils.equals("mpdm_mrtype", entityNumber)) {
            // mpdm_mrtype records are model types, so projects are matched by their fixdevicetype.
            updateProjectWithMrType(ids);
        }
        // The same default result is returned whichever branch ran, including when the entity
        // matched neither.
        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * Builds one UpdateModel per equipment-info row, holding the linked model type's ID and fields
     * plus the row's own egmodelone. It then rewrites every project whose devices field is among
     * the IDs. Each project's devices_id is one of the event IDs, and the map lookup depends on
     * the query having returned that ID.
     */
    private void updateProjectWithMaterialMtcInfo(List<Long> businesskeys) {
        Map<Long, UpdateModel> map = new HashMap<>();
        // 查mpdm_materialmtcinfo查设备 获取修改的数据
        String selectFields =
                "id,egmodelone,mratype.id,mratype.modelone,mratype.modelmpdone,mratype.modeltwo,mratype.modeltrd";
        // The dotted names such as mratype.modelone read fields of the linked model type in the
        // same query row.
        DynamicObjectCollection materialMtcInfos =
                QueryServiceHelper.query("mpdm_materialmtcinfo", selectFields,
                        new QFilter("id", "in", businesskeys).toArray());
        // map 存入数据
        for (DynamicObject materialMtcInfo : materialMtcInfos) {
            UpdateModel updateModel =
                    new UpdateModel(materialMtcInfo.getLong("id"), materialMtcInfo
                            .getLong("mratype.id"), materialMtcInfo
                            .getString("mratype.modelone"), materialMtcInfo
                            .getString("mratype.modelmpdone"), materialMtcInfo
                            .getString("mratype.modeltwo"), materialMtcInfo
                            .getString("mratype.modeltrd"));
            // egmodelone is not a constructor argument, so it is set separately here; in the
            // model-type path it stays null.
            updateModel.setEgModelOne(materialMtcInfo.getString("egmodelone"));
            map.put(materialMtcInfo.getLong("id"), updateModel);
        }

        // 查pmpd_project项目数据 设备id
        QFilter qFilter = new QFilter("devices", "in", businesskeys);
        // load returns full entity objects that SaveServiceHelper.save can persist, unlike the
        // plain rows from QueryServiceHelper.query.
        DynamicObject[] pmpd_projects = BusinessDataServiceHelper.load("pmpd_project",
                "id,devices,fixdevicetype,modelone,modelmpdone,modeltwo,modeltrd,egmodelone",
                qFilter.toArray());
        for (DynamicObject project : pmpd_projects) {
            // 设备ID
            long fixdevicetype = project.getLong("devices_id");
            UpdateModel updateModel = map.get(fixdevicetype);
            // The project's model type is moved to the one now linked on the equipment info, so
            // the type and copied fields stay consistent.
            project.set("fixdevicetype_id", updateModel.getMraTypeId());
            project.set("modelone", updateModel.getModelOne());
            project.set("modelmpdone", updateModel.getModelMPDOne());
            project.set("modeltwo", updateModel.getModelTwo());
            project.set("modeltrd", updateModel.getModelTrd());
            project.set("egmodelone", updateModel.getEgModelOne());
        }
        // All matched projects are saved in one call; with no match the array is empty.
        SaveServiceHelper.save(pmpd_projects);
    }

    /**
     * Copies the four model fields of each changed model type onto the projects that reference it
     * through fixdevicetype, leaving devices, fixdevicetype and egmodelone untouched.
     */
    private void updateProjectWithMrType(List<Long> businesskeys) {
        Map<Long, UpdateModel> map = new HashMap<>();
        // 查mpdm_mrtype查设备 获取修改的数据
        String selectFields = "id,modelone,modelmpdone,modeltwo,modeltrd";
        DynamicObjectCollection mrTypes = QueryServiceHelper.query("mpdm_mrtype", selectFields,
                new QFilter("id", "in", businesskeys).toArray());

        for (DynamicObject mrType : mrTypes) {
            // The row's own ID fills both id and mraTypeId, because here the changed record is
            // itself the model type.
            UpdateModel updateModel = new UpdateModel(mrType.getLong("id"),
                    mrType.getLong("id"), mrType.getString("modelone"),
                    mrType.getString("modelmpdone"), mrType.getString("modeltwo"),
                    mrType.getString("modeltrd"));
            map.put(mrType.getLong("id"), updateModel);
        }

        // 查pmpd_project项目数据 设备型号id
        QFilter qFilter = new QFilter("fixdevicetype", "in", businesskeys);
        // egmodelone is neither loaded nor set on this path.
        DynamicObject[] pmpd_projects = BusinessDataServiceHelper.load("pmpd_project",
                "id,devices,fixdevicetype,modelone,modelmpdone,modeltwo,modeltrd", qFilter.toArray());
        for (DynamicObject project : pmpd_projects) {
            // The project's model type ID is the map key, matching the IDs the projects were
            // filtered on.
            long findId = project.getLong("fixdevicetype_id");
            UpdateModel updateModel = map.get(findId);
            project.set("modelone", updateModel.getModelOne());
            project.set("modelmpdone", updateModel.getModelMPDOne());
            project.set("modeltwo", updateModel.getModelTwo());
            project.set("modeltrd", updateModel.getModelTrd());
        }
        // One save covers all projects loaded in this call.
        SaveServiceHelper.save(pmpd_projects);
    }


    /**
     * Carries the values from one source row to the projects that reference it; egModelOne is
     * filled only on the equipment-info path and is otherwise null.
     */
    static class UpdateModel {
        // 设备ID
        private long id;
        // 设备型号 id
        private long mraTypeId;
        // 信息一
        private String modelOne;
        // MPD编号
        private String modelMPDOne;
        // 信息二
        private String modelTwo;
        // 信息三
        private String modelTrd;
        // 型号编码一
        private String egModelOne;

        public UpdateModel(long id, long mraTypeId, String modelOne, String modelMPDOne, String modelTwo,
                           String modelTrd) {
            this.id = id;
            this.mraTypeId = mraTypeId;
            this.modelOne = modelOne;
            this.modelMPDOne = modelMPDOne;
            this.modelTwo = modelTwo;
            this.modelTrd = modelTrd;
        }

        public long getId() {
            return id;
        }

        public long getMraTypeId() {
            return mraTypeId;
        }

        public String getModelOne() {
            return modelOne;
        }

        public String getModelMPDOne() {
            return modelMPDOne;
        }

        public String getModelTwo() {
            return modelTwo;
        }

        public String getModelTrd() {
            return modelTrd;
        }

        public String getEgModelOne() {
            return egModelOne;
        }

        public void setEgModelOne(String egModelOne) {
            this.egModelOne = egModelOne;
        }
    }
}
