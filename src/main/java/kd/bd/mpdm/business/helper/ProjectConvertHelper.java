package kd.bd.mpdm.business.helper;

import kd.bd.mpdm.business.mro.project.ProjectConvertService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * @description: 项目转换业务类Helper
 * </p>
 */
public class ProjectConvertHelper {

	/**
	 * 根据项目对象查询系统文件的映射关系
	 * 
	 * @param proProject
	 *            项目对象
	 * @return DynamicObject 系统文件项目数据对象
	 */
	public static DynamicObject getSysProjectObject(DynamicObject proProject) {
		// Each call creates a new ProjectConvertService, so no state is kept between calls.
		return new ProjectConvertService().getSysProjectObject(proProject);
	}

	/**
	 * 根据项目ID查询系统文件的映射关系
	 * 
	 * @param proProjectID
	 *            项目ID
	 * @return 系统文件映射关系ID
	 */
	public static Long getSysProjectId(Long proProjectID) {
		return new ProjectConvertService().getSysProjectId(proProjectID);

	}

}
