/*
 * Closes manufacturing order entries in batches. The constructor keeps the ID set and turns the
 * incoming auto-close string into a Boolean. invoke then splits the IDs into groups of at most
 * 1000 and passes each group to OrderCloseTplUtils.checkPushInfoAndClose with the same mode, auto
 * flag and close-order value.
 */
package kd.bd.mpdm.business.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderCloseTplUtils;
import kd.bd.mpdm.common.utils.AverageAssignUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 功能描述：关闭工单
 *
 **/
public class CloseMftOrderServiceOp {
    private static final Log logger =
        LogFactory.getLog(CloseMftOrderServiceOp.class);

    // 工单单据体ID
    private Set<Long> manuentryidSet = new HashSet<>(20);

    private String modetype = "";

    private String closeorder = "";

    private Boolean autoflag = Boolean.FALSE;

    /**
     * The caller's set is stored by reference, so a change to it before invoke changes what gets
     * closed.
     */
    public CloseMftOrderServiceOp(Set<Long> manuid, String typeNumber,
        String isautoflag, String iscloseorder) {
        this.manuentryidSet = manuid;
        this.modetype = typeNumber;
        // 是否自动关闭工单，true：自动关闭
        this.autoflag = Boolean.FALSE;
        // Only the exact string "0" turns automatic closing on; null, "" or "1" all leave it
        // FALSE.
        if ("0".equals(isautoflag)) {
            this.autoflag = Boolean.TRUE;
        }

        // 领料单是否关闭工单
        this.closeorder = iscloseorder;
    }

    public void invoke() {
        // An empty set does nothing at all, not even the start log.
        if (!this.manuentryidSet.isEmpty() && this.manuentryidSet.size() > 0) {
            List<Long> manuentryidLst =
                this.manuentryidSet.stream().collect(Collectors.toList());

            logger.info(
                String.format("invoke checkPushInfoAndClose count：%s",
                    manuentryidLst.size()));

            // 按每组最多1000条分批关闭
            List<List<Long>> manuentryidsGrp =
                AverageAssignUtil.getAssignListByMaxSize(manuentryidLst, 1000);
            // A 1-based batch counter that is used only in the log line.
            int closeIndex = 0;
            for (List<Long> manuentryids : manuentryidsGrp) {
                closeIndex += 1;
                logger.info(String.format("checkPushInfoAndClose row count：%s",
                    closeIndex));
                // Each group is turned back into a Set because the close utility takes a Set.
                Set<Long> manuentryidRowsSet =
                    manuentryids.stream().collect(Collectors.toSet());
                OrderCloseTplUtils.checkPushInfoAndClose(manuentryidRowsSet,
                    this.modetype, this.autoflag, this.closeorder);
            }
            logger.info("invoke checkPushInfoAndClose end");
        }
    }
}
