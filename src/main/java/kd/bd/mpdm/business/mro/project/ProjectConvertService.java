/*
 * Resolves a maintenance project to its linked system cloud project, either as the referenced
 * object of a loaded record or as an id from a one-row query. Both paths raise a business
 * exception carrying the project number when no link is maintained.
 */
package kd.bd.mpdm.business.mro.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectConvertService {

    /**
     * 获取系统云项目对象
     *
     * @param project 检修项目单据头对象或者只包含【编号】、【系统云项目】
     */
    public DynamicObject getSysProjectObject(DynamicObject project) {
        // A record passed without the sysproject property is replaced by a cached reload, keyed on
        // its primary key and holding just number and sysproject, so callers may pass a partial
        // object.
        if (!project.containsProperty("sysproject")) {
            project = BusinessDataServiceHelper.loadSingleFromCache(project.getPkValue(), "pmpd_project", "number, sysproject");
        }
        DynamicObject sysProject = project.getDynamicObject("sysproject");
        if (sysProject == null){
            throw new KDBizException(String.format(ResManager.loadKDString("检修项目号%s没有维护对应的系统云项目。", "ProjectConvertService_0", "bd-mpdm-business", new Object[0]), project.getString("number")));
        }
        return sysProject;
    }


    /**
     * 获取系统云项目ID
     *
     * @param projectId 检修项目单据头ID
     */
    public Long getSysProjectId(Long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "number, sysproject.id", new QFilter("id", "=", projectId).toArray());
        Long sysProjectId = project.getLong("sysproject.id");
        // A zero id is treated as no linked project, which matches the null check in
        // getSysProjectObject and produces the same message.
        if (sysProjectId.equals(0L)){
            throw new KDBizException(String.format(ResManager.loadKDString("检修项目号%s没有维护对应的系统云项目。", "ProjectConvertService_0", "bd-mpdm-business", new Object[0]), project.getString("number")));
        }
        return sysProjectId;
    }
}
