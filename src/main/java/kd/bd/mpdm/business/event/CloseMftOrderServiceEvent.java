/*
 * Parses the event source JSON, which may be one object or an array of objects, into order-entry
 * IDs plus mode and flag strings, then hands them to CloseMftOrderServiceOp to close those
 * entries. With an array, the IDs from every element are merged into one set, while each string
 * field keeps the value from the last element that supplies it. The event ID is returned both when
 * the source parses to null and after the close runs.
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
 * 功能描述 关闭工单事件监听
 *
 *
 **/
public class CloseMftOrderServiceEvent implements IEventServicePlugin {
    // 工单单据体ID
    protected Set<Long> manuEntryidSet = new HashSet<>(20);

    /**
     * Passed to CloseMftOrderServiceOp as its type number and forwarded unchanged to the close
     * utility.
     */
    protected String modetype = "";

    protected String pageId = "";

    // 是否自动关闭工单：0:自动关闭
    protected String isautoflag = "";

    // 领料单是否关闭工单
    protected String iscloseorder = "";

    private static final Log logger =
        LogFactory.getLog(CloseMftOrderServiceEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        Object jParamObject = JSONObject.parse(e.getSource());
        // A source that parses to null skips the close entirely; the fields keep their initial
        // values.
        if (null == jParamObject) {
            return e.getEventId();
        }
        // Each array element goes through initParam in order, so later elements add to the ID set
        // and may overwrite earlier string values.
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
        logger.info("关闭工单初始化参数：manuEntryidSet:" + manuEntryidSet);
        // The field values are read at this point, after every element has been parsed.
        CloseMftOrderServiceOp closeserviceop =
            new CloseMftOrderServiceOp(manuEntryidSet, modetype, isautoflag,
                iscloseorder);
        closeserviceop.invoke();
        return e.getEventId();
    }

    private void initParam(JSONObject jparam) {
        // Absent or null keys leave the field as it was, so an element can override only the
        // fields it actually carries.
        if (jparam.get("isautoflag") != null) {
            this.isautoflag = jparam.getString("isautoflag");
        }
        if (jparam.get("iscloseorder") != null) {
            this.iscloseorder = jparam.getString("iscloseorder");
        }

        if (jparam.get("modetype") != null) {
            this.modetype = jparam.getString("modetype");
        }

        if (jparam.get("pageId") != null) {
            this.pageId = jparam.getString("pageId");
        }

        // Each element must carry orderentryids as an array; every entry is turned into text and
        // then into a long, and text that is not a number becomes 0, for example "abc" gives 0.
        // Duplicate IDs collapse in the set.
        JSONArray orderids = (JSONArray)jparam.get("orderentryids");
        for (int i = 0; i < orderids.size(); i++) {
            Object pid = orderids.get(i);
            this.manuEntryidSet.add(NumberUtils.toLong(pid.toString()));
        }
    }

}
