// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a bill type's parameters are an object of the parameter form stored under the bill type's id.
// An application's parameters for an org come from APP_PARAMS, empty by default.
package kd.bos.servicehelper.parameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;

public class SystemParamServiceHelper {
    /** Application parameters by "appId/orgId" (a test may set some); none by default. */
    public static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(APP_PARAMS.getOrDefault(appParam.getAppId() + "/" + appParam.getOrgId(),
            Collections.emptyMap()));
    }

    public static Object getBillTypeParameter(String billEntity, String paramFormId, long billTypeId) {
        return MemoryStore.load(paramFormId, billTypeId);
    }
}
