/*
 * Reacts to pick, feed and return bill events by reading order header IDs, order entry IDs and the
 * earliest business time for each entry from the source JSON. On the audit operation, it passes
 * them to MftPickStartWorkUtils.updateMftStartworktimeNewImpl to update order start-work times.
 * The order entity starts as pom_mftorder and becomes om_mftorder for three im_mdc_om bill
 * entities. It falls back to prop_mftorder when none of the header IDs exist in the entity chosen
 * so far. Fields accumulate across the elements of an array source, and the event ID is returned.
 */
package kd.bd.mpdm.business.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftPickStartWorkUtils;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 功能描述 领料单/退料单 单据更新工单开工时间
 *
 **/
public class PickBeginWorkServiceEvent implements IEventServicePlugin {
    // 生产工单ID
    protected Set<Long> manuidSet = new HashSet<>(10);

    // 工单明细ID
    protected Set<Long> manuEntryidSet = new HashSet<>(10);

    // 来源单据实体编码
    protected String entityNumber = "";

    // 单据编号
    protected String billno = "";

    // 工单开工日期
    protected Map<Long, Date> entryDateMap = new HashMap<>(10);

    /**
     * The default order entity, which handleEvent may replace first by bill type and then by the
     * existence check.
     */
    protected String mftorderNumber = "pom_mftorder";

    private static final Log logger =
        LogFactory.getLog(PickBeginWorkServiceEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        Object jParamObject = JSONObject.parse(e.getSource());
        if (null == jParamObject) {
            return e.getEventId();
        }
        // The cast comes after the null check and requires an EntityEvent, whose entity number
        // picks the order entity.
        EntityEvent entityEvent = (EntityEvent)e;
        this.entityNumber = entityEvent.getEntityNumber();
        // For example, an im_mdc_omoutbill event looks in om_mftorder, while any other bill entity
        // keeps pom_mftorder.
        if ("im_mdc_omoutbill".equals(this.entityNumber)
            || "im_mdc_omfeedbill".equals(this.entityNumber)
            || "im_mdc_omreturnbill".equals(this.entityNumber)) {
            this.mftorderNumber = "om_mftorder";
        }

        // Each element adds its IDs and dates to the shared sets and map.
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
        // The operation is read after parsing; the entity lookup below runs for every operation,
        // but only audit triggers the update.
        String operation = entityEvent.getOperation();
        logger.info("初始化参数：entityNumber:" + this.entityNumber);
        logger.info("初始化参数：mftorderNumber:" + this.mftorderNumber);
        logger.info("初始化参数：manuidSet:" + this.manuidSet);
        logger.info("初始化参数：manuEntryidSet:" + this.manuEntryidSet);
        logger.info("初始化参数：entryDateMap:" + this.entryDateMap);

        // If no row in the current order entity has one of the collected header IDs, prop_mftorder
        // is used instead without a further check. For example, om_mftorder with no match becomes
        // prop_mftorder.
        QFilter qf = new QFilter("id", "in", this.manuidSet);
        Boolean bool = QueryServiceHelper.exists(this.mftorderNumber,
            new QFilter[] {qf});
        if (!bool) {
            this.mftorderNumber = "prop_mftorder";
        }
        // A new empty set is created for each event and handed to the utility together with the
        // collected data.
        Set<Long> setBookDateOrderEntryIds = new HashSet<>(16);
        if ("audit".equals(operation)) {
            MftPickStartWorkUtils.updateMftStartworktimeNewImpl(
                this.manuEntryidSet, this.manuidSet, this.mftorderNumber,
                this.entityNumber, setBookDateOrderEntryIds, entryDateMap);
        }

        return e.getEventId();
    }

    /**
     * With biztime present, entries also record a start date; without it, only the IDs are
     * collected, so those entries get no entry in entryDateMap.
     */
    private void initParam(JSONObject jparam) {
        if (jparam.get("biztime") != null) {
            // biztime is read as epoch milliseconds and must be stored as a Long in the parsed
            // JSON for this cast to succeed.
            Long bizlong = (Long)jparam.get("biztime");
            Date bizDate = new Date(bizlong);
            if (jparam.get("billentry") != null) {
                JSONArray orderids = (JSONArray)jparam.get("billentry");
                for (int i = 0; i < orderids.size(); i++) {
                    Object manuentryid =
                        orderids.getJSONObject(i).get("manuentryid");
                    Object manubillid =
                        orderids.getJSONObject(i).get("manubillid");
                    // A null manuentryid skips only the entry ID and date; the manubillid of the
                    // same row is still collected.
                    if (manuentryid != null) {
                        Long entryid = NumberUtils.toLong(manuentryid.toString());
                        this.manuEntryidSet.add(entryid);
                        // Keeps the earliest date for each entry across all rows and elements. For
                        // example, times 1000, then 500, then 800 for one entry leave 500.
                        if (this.entryDateMap.containsKey(entryid)) {
                            Date date = this.entryDateMap.get(entryid);
                            if (bizDate.before(date)) {
                                this.entryDateMap.put(entryid, bizDate);
                            }
                        } else {
                            this.entryDateMap.put(entryid, bizDate);
                        }
                    }
                    if (manubillid != null) {
                        this.manuidSet
                            .add(NumberUtils.toLong(manubillid.toString()));
                    }
                }
            }
        } else if (jparam.get("billentry") != null) {
            JSONArray orderids = (JSONArray)jparam.get("billentry");
            for (int i = 0; i < orderids.size(); i++) {
                Object manuentryid =
                    orderids.getJSONObject(i).get("manuentryid");
                Object manubillid = orderids.getJSONObject(i).get("manubillid");
                if (manuentryid != null) {
                    Long entryid = NumberUtils.toLong(manuentryid.toString());
                    this.manuEntryidSet.add(entryid);
                }
                if (manubillid != null) {
                    this.manuidSet
                        .add(NumberUtils.toLong(manubillid.toString()));
                }
            }
        }

        // The last element that carries billno wins.
        if (jparam.get("billno") != null) {
            this.billno = jparam.get("billno").toString();
        }
    }

}
