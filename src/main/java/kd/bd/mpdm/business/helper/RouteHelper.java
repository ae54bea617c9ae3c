/*
 * Reports whether the route table t_pdm_route on the scm database route exists and holds at least
 * one row. A missing table gives FALSE. A query that finds a row gives TRUE, and so does one that
 * throws, with the exception and its stack trace logged at info level.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class RouteHelper {
    private static final Log logger = LogFactory.getLog(RouteHelper.class);

    public static Boolean isExistRoute() {
        Boolean existRoute = Boolean.FALSE;
        DBRoute scmRoute = DBRoute.of("scm");
        String tbName = "t_pdm_route";
        if (!DB.exitsTable(scmRoute, tbName)) {
            return existRoute;
        }
        try {
            String strSql = String.format("select top 1 fid from %s",tbName);
            try (DataSet rows = DB.queryDataSet("kd.bd.mpdm.business.helper.RouteHelper.isExistRoute", scmRoute, strSql)) {
                if (rows.hasNext()) {
                    existRoute = Boolean.TRUE;
                }
            }
        }catch (Exception ex){
            // A query error is treated as routes existing, not as their absence.
            existRoute = Boolean.TRUE;
            logger.info("route error:"+ ExceptionUtils.getExceptionStackTraceMessage(ex));
            return existRoute;
        }

        return existRoute;
    }
}
