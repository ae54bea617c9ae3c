// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A micro-service call reaches the object registered for cloud/app/service, by reflection, and is
// recorded in CALLS. This product's own services are named in src/main/resources/mpdm-services.properties
// ("cloud.app.service=implementing class"); other applications' services are stand-ins in
// kd.bos.servicehelper.dispatch, named in STAND_INS. A test may register its own.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DispatchServiceHelper {
    /** cloud, app, service, method and the arguments, one entry a call */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Object> SERVICES = new HashMap<>();
    private static final String[][] STAND_INS = {
        {"bd.sbd.IMaterialBizInfoSyncService", "kd.bos.servicehelper.dispatch.MaterialBizInfoSyncService"},
        {"mmc.pdm.IUpdateBomReplacePlan", "kd.bos.servicehelper.dispatch.UpdateBomReplacePlan"},
        {"macc.cad.StartCostAccountService", "kd.bos.servicehelper.dispatch.StartCostAccountService"},
        {"mpscmm.msplan.IPlanScopeService", "kd.bos.servicehelper.dispatch.PlanScopeService"},
        {"scmc.sbs.SerialNumberService", "kd.bos.servicehelper.dispatch.SerialNumberService"},
        {"scmc.sbs.BillSNRelationService", "kd.bos.servicehelper.dispatch.BillSNRelationService"},
        {"mpscmm.mscommon.LotMainFileService", "kd.bos.servicehelper.dispatch.LotMainFileService"},
        {"mmc.mrp.INetChangeSynService", "kd.bos.servicehelper.dispatch.NetChangeSynService"},
    };

    public static synchronized void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(key(cloud, app, service), impl);
    }

    private static String key(String cloud, String app, String service) {
        return cloud + "." + app + "." + service;
    }

    private static synchronized Object lookup(String cloud, String app, String service) throws Exception {
        String key = key(cloud, app, service);
        Object impl = SERVICES.get(key);
        if (impl == null) {
            String className = null;
            Properties own = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/mpdm-services.properties")) {
                if (in != null) {
                    own.load(in);
                }
            }
            className = own.getProperty(key);
            for (String[] standIn : STAND_INS) {
                if (className == null && standIn[0].equals(key)) {
                    className = standIn[1];
                }
            }
            if (className == null) {
                throw new IllegalStateException("DispatchServiceHelper: no service registered for " + key);
            }
            impl = Class.forName(className).getDeclaredConstructor().newInstance();
            SERVICES.put(key, impl);
        }
        return impl;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        // Each call is recorded before the lookup, so a call to a service with no implementation,
        // or to a method it lacks, still appears in CALLS; the platform's helper keeps no such
        // list.
        CALLS.add(new Object[] {cloud, app, service, method, args});
        try {
            Object impl = lookup(cloud, app, service);
            for (Method m : impl.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return (T) m.invoke(impl, args);
                }
            }
            throw new IllegalStateException("DispatchServiceHelper: " + service + " has no method " + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
