/*
 * Handles business entity events by looking up an enabled sync configuration numbered "QualityOrg"
 * whose source entity matches the event's entity, then hands the event and that configuration to
 * the subclass's excuteSync. Events that are not entity events, events with no business keys, and
 * events with no matching configuration are only logged or skipped.
 */
package kd.bd.mpdm.business.upgradsynconf;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/***
 * 业务事件插件：按启用的质量机构升级同步配置执行同步
 *
 */
public abstract class AbstractUpgradSync implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(AbstractUpgradSync.class);

    /**
     * Each path returns the event's ID, whether or not a sync ran.
     */
    public Object handleEvent(KDBizEvent event) {
        if (!(event instanceof EntityEvent)) {
            // A non-entity event is logged by class name and acknowledged without querying any
            // configuration.
            logger.info("no meet EntityEvent {}", event.getClass().getName());
            return event.getEventId();
        }

        final EntityEvent entityEvent = (EntityEvent) event;
        // 操作类型
        String operation = entityEvent.getOperation();
        // 主键ID
        List<String> bussinessKeys = entityEvent.getBusinesskeys();

        // The configuration must match all three conditions, the fixed number, the event's entity
        // number as source and enable = '1'; loadSingle yields null when none does, which skips
        // the sync.
        final QFilter qf = new QFilter("number", "=", "QualityOrg");
        qf.and("srcentitynumid", "=", entityEvent.getEntityNumber());
        qf.and("enable", "=", "1");
        final DynamicObject confObj = BusinessDataServiceHelper.loadSingle("mpdm_upgradsynconf", qf.toArray());

        // 有配置启用时
        if (confObj != null && bussinessKeys != null && bussinessKeys.size() > 0) {
            // Reaching here needs a configuration and at least one business key.
            String confNum = confObj.getString("number");
            logger.info("confnumber={},operation={},id={}", confNum, operation, bussinessKeys.toString());
            // 执行
            excuteSync(entityEvent, confObj);
        }

        return event.getEventId();
    }

    /*********
     * 由子类实现具体的同步逻辑
     *
     * @param entityEvent 实体事件
     * @param confObj     同步配置
     */
    protected abstract void excuteSync(EntityEvent entityEvent, DynamicObject confObj);
}
