/*
 * Checks a production order split against the picking already done. For the order tree entry row
 * that a split record points to, it reports when the picked set count is greater than that row's
 * quantity after the split. Messages go into a map owned by the caller and keyed by the split
 * record, so several checks can add to the same record's text.
 */
package kd.bd.mpdm.business.helper.split;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.collections4.MapUtils;

/**
 * 拆分订单 详情校验
 *
 */
public class OrderSplitHelper {


    /**
     * 校验领料套数是否大于拆分后数量
     * @param res 校验结果
     * @param splitEntry 生产订单拆分记录明细
     * @param mftorder 生产订单
     */
    public static void validPickingPaires(Map<DynamicObject, String> res, DynamicObject splitEntry, DynamicObject mftorder) {
        // A null split record leaves res unchanged.
        if (null != splitEntry) {
            long splitOrderEntryId = splitEntry.getLong("splitmftorderentryid");

            // Finds the tree entry row whose id equals the split record's splitmftorderentryid. If
            // no row matches, nothing is reported.
            DynamicObjectCollection entityEntry = mftorder.getDynamicObjectCollection("treeentryentity");
            Optional<DynamicObject> optional = entityEntry.stream().filter(x -> {
                return (splitOrderEntryId == x.getLong("id"));
            }).findAny();

            if (optional.isPresent()) {
                DynamicObject mftorderRow = optional.get();
                BigDecimal qty = mftorderRow.getBigDecimal("qty");
                BigDecimal pickingpaires = mftorderRow.getBigDecimal("pickingpairs");
                String billNo = mftorder.getString("billno");
                String billName = mftorder.getDynamicObjectType().getDisplayName().getLocaleValue();
                // Only a strictly larger picked count counts as an error, and an equal count
                // passes. Example: qty 10.00 with pickingpairs 12 gives a message that shows 10
                // and 12, since trailing zeros are stripped.
                if (pickingpaires.compareTo(qty) > 0) {
                    // Any text already stored for this split record is kept, and the new message
                    // is appended after a CRLF. The text therefore starts with a line break even
                    // when nothing was stored before.
                    String errroInfo = MapUtils.getString(res, splitEntry, "");
                    StringBuilder sb = new StringBuilder();
                    sb.append(errroInfo);
                    sb.append("\r\n");
                    sb.append(String.format(ResManager.loadKDString("单据编号为%1$s的%2$s，拆分后数量为%3$s，已领料套数为%4$s。",
                            "OrderSplitHelper_0", "bd-mpdm-business", new Object[0]),
                            billNo, billName, qty.stripTrailingZeros().toPlainString(), pickingpaires.stripTrailingZeros().toPlainString()));
                    res.put(splitEntry, sb.toString());
                }
            }
        }
    }
}
