/*
 * Builds the row-level extension proxy as a PluginProxy over IAutoSetManuVersionParamEntryExt. It
 * uses the no-op AutoSetManuVersionParamEntryExt as the default instance and
 * MPDM_AUTOSETMANUVERSION_PARAM_ENTRY as the key.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

public class AutoSetManuVersionParamEntryHelper {
    /**
     * 工艺版本查询条件参数扩展插件(分录)
     */
    public static PluginProxy<IAutoSetManuVersionParamEntryExt> genExtPluginxy() {
        // A new default instance is created on each call, so each proxy returned wraps its own
        // no-op object.
        IAutoSetManuVersionParamEntryExt extPluginClass = new AutoSetManuVersionParamEntryExt();
        return PluginProxy.create(extPluginClass, IAutoSetManuVersionParamEntryExt.class,
            "MPDM_AUTOSETMANUVERSION_PARAM_ENTRY", null);
    }
}
