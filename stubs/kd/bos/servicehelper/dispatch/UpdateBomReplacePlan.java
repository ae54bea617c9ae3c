// Stand-in for another application's micro-service (mmc/pdm IUpdateBomReplacePlan), written from
// this project's calls: the call is recorded by DispatchServiceHelper; the BOM is pdm's to update,
// and the neutral answer is success.
package kd.bos.servicehelper.dispatch;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public class UpdateBomReplacePlan {

    public JSONObject updateBom(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId,
        String updateType) {
        JSONObject result = new JSONObject();
        result.put("result", true);
        result.put("msg", "");
        result.put("msg_tag", "");
        return result;
    }
}
