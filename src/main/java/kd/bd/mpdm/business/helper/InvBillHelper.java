/*
 * Classifies inventory bills and their entries by form identifier. Two methods decide whether a
 * given entry of a given bill type moves stock out or in. Two others read a bill's virtual or
 * initial flag, and only for specific forms. Direction depends on the pair of bill and entry
 * identifiers, so one entry name can be outbound in one bill and inbound in another. The class
 * also builds reusable QFilter conditions for configure-code and track-number lookups.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 判断库存单据出库入库情况的获取
 */
public class InvBillHelper {

    /**
     * 该分录，在当前单据下是否为出库
     */
    public static boolean isOutEntry(String billName, String entryName) {
        // Both identifiers are required. Blank input raises a localized KDBizException instead of
        // returning false.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_0", "scmc-im-business", new Object[0]));
        }
        boolean isOut = false;
        // Bill types not listed here fall through and return false.
        switch (billName) {
            case "im_saloutbill":
            case "im_otheroutbill":
            case "im_materialreqoutbill":
            case "im_transoutbill":
            // im_transdirbill and im_locationtransfer also appear in isInEntry, so every entry of
            // these bills counts as both outbound and inbound.
            case "im_transdirbill":
            case "im_locationtransfer":
                isOut = true;
                break;
            // For im_assembbill only afterentity is outbound, and isInEntry treats its billentry
            // as inbound. That is the reverse of the adjustment and disassembly pairing below.
            case "im_assembbill":
                if ("afterentity".equals(entryName)) {
                    isOut = true;
                }
                break;

            case "im_adjustbill":
            case "im_disassemblebill":
                // For these two bills billentry is outbound, and isInEntry treats afterentity as
                // inbound.
                if ("billentry".equals(entryName)) {
                    isOut = true;
                }
                break;
        }
        return isOut;
    }

    /**
     * 该分录，在当前单据下是否为入库
     */
    public static boolean isInEntry(String billName, String entryName) {
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            // Uses the same message text as isOutEntry under its own resource key.
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_1", "scmc-im-business", new Object[0]));
        }
        boolean isIn = false;
        // Unlisted bill types return false, so a bill missing from both switches is neither
        // outbound nor inbound.
        switch (billName) {
            case "im_initbill":
            case "im_purreceivebill":
            case "im_purinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_transdirbill":
            case "im_locationtransfer":
            case "im_productinbill":
                isIn = true;
                break;
            case "im_assembbill":
                if ("billentry".equals(entryName)) {
                    isIn = true;
                }
                break;
            case "im_adjustbill":
            case "im_disassemblebill":
                if ("afterentity".equals(entryName)) {
                    isIn = true;
                }
                break;
        }
        return isIn;
    }

    /**
     * 是否为虚拟单据（虚拟入库单，虚拟出库单，虚拟调拨入库单，虚拟调拨出库单）
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        // The form id comes from the object's type name. Only the four listed forms have
        // isvirtualbill read, and all others return false without touching it.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_transinbill":
            case "im_saloutbill":
            case "im_transoutbill":
                return bill.getBoolean("isvirtualbill");
        }
        return false;
    }

    /**
     * 是否为初始化单据（采购入库，销售出库）
     */
    public static boolean isInitBill(DynamicObject bill) {
        // Only im_purinbill and im_saloutbill have isinitbill read, and other forms return false.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
                return bill.getBoolean("isinitbill");
        }
        return false;
    }

    /**
     * 配置号的公共filter过滤条件
     */
    public static QFilter getConfigureCodeFilter(Object masterId) {
        // All five conditions are joined with and. Both the record and its material must match the
        // fixed status and enable values, and material.id must equal masterId.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material.status", "=", "C");
        qFilter.and("material.enable", "=", "1");
        qFilter.and("material.id", "=", masterId);
        return qFilter;
    }

    /**
     * 跟踪号的公共filter过滤条件
     */
    public static QFilter getTrackNumberFilter() {
        // Uses the same status and enable conditions as getConfigureCodeFilter, adds a fixed
        // trackstatus value, and has no material restriction.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("trackstatus", "=", "0");
        return qFilter;
    }
}
