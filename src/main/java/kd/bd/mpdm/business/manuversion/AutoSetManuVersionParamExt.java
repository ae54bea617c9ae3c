/*
 * Default model-level hook whose method does nothing, so the given parameter map is left unchanged
 * for any row.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class AutoSetManuVersionParamExt implements IAutoSetManuVersionParamExt{

    @Override
    public void setFilterManuVersionParam(Map<String, Object> params, IDataModel thModel, int rowindex) {
        //Do nothing...
    }

}
