/*
 * Tests the extension proxies returned by both manufacturing-version helpers. callReplace runs the
 * given function on each extension and collects what it returns. Here it records the class name,
 * showing that the default extension is found first and that it leaves the parameter map as it
 * was.
 */
package kd.bd.mpdm.business.manuversion;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuVersionExtPluginTest {

    @Test
    public void callReplaceRunsTheDefaultExtensionsWhichLeaveTheParametersAlone() {
        Map<String, Object> params = new HashMap<>();
        params.put("material", 1L);
        PluginProxy<IAutoSetManuVersionParamEntryExt> entryProxy = AutoSetManuVersionParamEntryHelper.genExtPluginxy();
        // Records which extension ran after letting it change the filter parameters of a new
        // order.
        List<Object> results = entryProxy.callReplace(ext -> {
            ext.setFilterManuVersionEntryParam(params, BusinessDataServiceHelper.newDynamicObject("pom_mftorder"));
            return ext.getClass().getSimpleName();
        });
        assertEquals("AutoSetManuVersionParamEntryExt", results.get(0));
        PluginProxy<IAutoSetManuVersionParamExt> proxy = AutoSetManuVersionParamHelper.genExtPluginxy();
        assertEquals("AutoSetManuVersionParamExt", proxy.callReplace(ext -> {
            ext.setFilterManuVersionParam(params, null, 0);
            return ext.getClass().getSimpleName();
        }).get(0));
        // The map still holds only "material", so neither default extension added any filter
        // parameter.
        assertEquals(1, params.size());
    }
}
