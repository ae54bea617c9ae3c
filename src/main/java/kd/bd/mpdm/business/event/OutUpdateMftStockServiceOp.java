/*
 * Routes a set of outbound bill IDs to OutUpdateStockService. The operation "updateStock" calls
 * updateNewStock, and any other value calls deleteNewStock; both receive the entity type and
 * production domain. In the shown code the op is built and invoked directly by
 * OutUpdateMftStockServiceEvent rather than receiving events itself.
 */
package kd.bd.mpdm.business.event;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OutUpdateStockService;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * 功能描述 生产出库单审核 更新工单生产准备表中的数量
 *
 **/
public class OutUpdateMftStockServiceOp implements IEventServicePlugin {

    private static final Log logger =
        LogFactory.getLog(OutUpdateMftStockServiceOp.class);

    private Set<Long> outBillIdSet = new HashSet<>(20);

    private String operation = "";

    private String outBillEntityType = "";

    private String productionDomain = "";


    /**
     * This constructor leaves productionDomain as "", so the service receives an empty domain.
     */
    public OutUpdateMftStockServiceOp(Set<Long> outBillIdSet, String operation,
                                      String outBillEntityType) {
        this.outBillIdSet = outBillIdSet;
        this.operation = operation;
        this.outBillEntityType = outBillEntityType;

    }

    /**
     * The ID set is stored by reference, not copied.
     */
    public OutUpdateMftStockServiceOp(Set<Long> outBillIdSet, String operation,
                                      String outBillEntityType, String productionDomain) {
        this.outBillIdSet = outBillIdSet;
        this.operation = operation;
        this.outBillEntityType = outBillEntityType;
        this.productionDomain = productionDomain;

    }

    public void invoke() {
        logger.info(String.format(
            "start invoke OutUpdateMftStockService:operation:%s;outBillEntityType:%s.",
            this.operation, this.outBillEntityType));
        // 更新工单生产准备上的数量
        OutUpdateStockService outUpdateStockService =
            new OutUpdateStockService();
        // Calling equals on the literal lets a null operation fall through to the delete branch
        // without an exception.
        if ("updateStock".equals(this.operation)) {
            outUpdateStockService.updateNewStock(this.outBillIdSet,
                this.outBillEntityType,this.productionDomain);
        } else {
            outUpdateStockService.deleteNewStock(this.outBillIdSet,
                this.outBillEntityType,this.productionDomain);
        }
        logger.info("OutUpdateMftStockService end.");
    }
}
