/*
 * Builds the model-level extension proxy as a PluginProxy over IAutoSetManuVersionParamExt. It
 * uses the no-op AutoSetManuVersionParamExt as the default and MPDM_AUTOSETMANUVERSION_PARAM as
 * the key.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

public class AutoSetManuVersionParamHelper {
    /**
     * 工艺版本查询条件参数扩展插件
     */
    public static PluginProxy<IAutoSetManuVersionParamExt> genExtPluginxy() {
        IAutoSetManuVersionParamExt extPluginClass = new AutoSetManuVersionParamExt();
        return PluginProxy.create(extPluginClass, IAutoSetManuVersionParamExt.class,
            "MPDM_AUTOSETMANUVERSION_PARAM", null);
    }
}
