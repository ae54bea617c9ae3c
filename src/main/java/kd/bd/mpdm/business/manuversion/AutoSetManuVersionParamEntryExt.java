/*
 * Default entry-level hook whose method does nothing, so the process-version query parameter map
 * passed in stays as it was.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AutoSetManuVersionParamEntryExt implements IAutoSetManuVersionParamEntryExt{

    @Override
    public void setFilterManuVersionEntryParam(Map<String, Object> params, DynamicObject entryDym) {
        //Do nothing...
    }

}
