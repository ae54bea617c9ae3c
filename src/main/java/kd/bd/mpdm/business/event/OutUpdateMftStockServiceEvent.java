/*
 * Parses the event source JSON, either one object or an array of objects, into outbound bill IDs,
 * an operation name, a bill entity type and a production domain. It then runs
 * OutUpdateMftStockServiceOp, which updates or deletes the related order preparation quantities.
 * With an array, the IDs from every element are merged into one set, and each string keeps the
 * value from the last element that supplies it. The event ID is returned whether or not anything
 * was parsed.
 */
package kd.bd.mpdm.business.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 功能描述 生产出库单审核 更新工单生产准备表中的数量
 *
 **/
public class OutUpdateMftStockServiceEvent implements IEventServicePlugin {

    private static final Log logger =
        LogFactory.getLog(OutUpdateMftStockServiceEvent.class);

    private Set<Long> outBillIdSet = new HashSet<>(20);

    /**
     * Chooses the branch in OutUpdateMftStockServiceOp: "updateStock" updates, and any other
     * value, including "", deletes.
     */
    private String operation = "";

    private String outBillEntityType = "";

    private String productionDomain = "";

    @Override
    public Object handleEvent(KDBizEvent e) {
        Object jParamObject = JSONObject.parse(e.getSource());
        // A source that parses to null skips the stock update and returns right away.
        if (null == jParamObject) {
            return e.getEventId();
        }
        // Elements are processed in order, so the collected IDs span the whole array.
        if (jParamObject instanceof JSONArray) {
            JSONArray jarray = (JSONArray)jParamObject;
            for (int i = 0; i < jarray.size(); i++) {
                JSONObject jparam = jarray.getJSONObject(i);
                initParam(jparam);
            }
        } else if (jParamObject instanceof JSONObject) {
            JSONObject jparam = (JSONObject)jParamObject;
            initParam(jparam);
        }
        logger.info("OutUpdateMftStockServiceEvent：outBillIdSet:" + outBillIdSet);
        OutUpdateMftStockServiceOp outUpdateMftStockServiceOp =
            new OutUpdateMftStockServiceOp(outBillIdSet, operation, outBillEntityType,productionDomain);
        outUpdateMftStockServiceOp.invoke();
        return e.getEventId();
    }

    private void initParam(JSONObject jparam) {
        // Absent or null keys keep the earlier value, so a field set by one element carries over
        // to elements that omit it.
        if (jparam.get("operation") != null) {
            this.operation = jparam.getString("operation");
        }
        if (jparam.get("outBillEntityType") != null) {
            this.outBillEntityType = jparam.getString("outBillEntityType");
        }

        if (jparam.get("productionDomain") != null) {
            this.productionDomain = jparam.getString("productionDomain");
        }

        // Every element must carry outBillIds as an array; each ID is converted through its text
        // form, and a non-numeric value becomes 0.
        JSONArray outBillIds = (JSONArray)jparam.get("outBillIds");
        for (int i = 0; i < outBillIds.size(); i++) {
            Object id = outBillIds.get(i);
            this.outBillIdSet.add(NumberUtils.toLong(id.toString()));
        }
    }
}
