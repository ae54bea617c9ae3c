/*
 * Gathers cost-account start information for a list of org ids by calling the "macc"/"cad"
 * StartCostAccountService through DispatchServiceHelper. The ids are sent in chunks, and the
 * results are concatenated in chunk order. A null list raises a KDBizException, and info logging
 * records entry, exit and a shortened copy of the result.
 */
package kd.bd.mpdm.business.otherapp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.MPDMListUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MpdmUseMaccBizServiceHelper {
    private static Log logger = LogFactory.getLog(MpdmUseMaccBizServiceHelper.class);

    public static List<Map<String, Object>> cadQueryStartCostAccountInfo(List<Long> orgIds,String orgViewType) {
        if (logger.isInfoEnabled()) {
            logger.info("begin-StartCostAccountService_queryStartCostAccountInfo");
        }
        // Only null is rejected; an empty list passes this check.
        if (orgIds == null) {
            ErrorCode errorCode = new ErrorCode("paramError", ResManager.loadKDString("参数异常",
                    "MpdmUseMaccBizServiceHelper_0", "bd-mpdm-business", new Object[0]));
            logger.info("paramError : orgIds is null");
            throw new KDBizException(errorCode, new Object[]{"orgIds is null"});
        }
        // Each chunk from getSubList with size 500 becomes one remote call.
        List<List<Long>> subList = MPDMListUtils.getSubList(500, orgIds);

        List<Map<String, Object>> returnMapList = new ArrayList<Map<String, Object>>(16);
        for(List<Long> orgLs : subList) {
            List<Map<String, Object>> mapList = (List<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("macc","cad", "StartCostAccountService", "queryStartCostAccountInfoList", new Object[] {orgLs, orgViewType});
            // A null result from the remote call would make addAll throw.
            returnMapList.addAll(mapList);
        }
        if (logger.isInfoEnabled()) {
            String returnMapListStr = JSONObject.toJSONString(returnMapList);
            // The JSON is built only when info logging is on and is cut to 500 characters to bound
            // the log line.
            if (returnMapListStr.length() > 500) {
                returnMapListStr = returnMapListStr.substring(0,500);
            }
            logger.info("returnMapListStr:" + returnMapListStr);
            logger.info("end-StartCostAccountService_queryStartCostAccountInfo");
        }
        return returnMapList;
    }
}
