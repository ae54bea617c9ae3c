// Stand-in for another application's micro-service (macc/cad StartCostAccountService), written
// from this project's calls: the call is recorded by DispatchServiceHelper; no org has cost accounting started.
package kd.bos.servicehelper.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartCostAccountService {

    public List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
        return new ArrayList<>();
    }
}
