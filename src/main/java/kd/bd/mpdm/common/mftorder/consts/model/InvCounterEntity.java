/*
 * Holds four integer tallies for serial-number inventory state: stock increases, stock decreases,
 * in-transit increases and in-transit decreases. The no-argument constructor leaves all four at
 * zero, and each setter replaces its tally rather than adding to it.
 */
package kd.bd.mpdm.common.mftorder.consts.model;

/**
 * 序列号状态的库存数量计数器：入库、出库、在途入库、在途出库各记几次
 */
public class InvCounterEntity {
    private int invIncrease;
    private int invSubstract;
    private int transInvIncrease;
    private int transInvSubstract;

    public InvCounterEntity() {
    }

    /**
     * Sets all four tallies at once, in field order: stock in, stock out, transit in, transit out.
     */
    public InvCounterEntity(int invIncrease, int invSubstract, int transInvIncrease, int transInvSubstract) {
        this.invIncrease = invIncrease;
        this.invSubstract = invSubstract;
        this.transInvIncrease = transInvIncrease;
        this.transInvSubstract = transInvSubstract;
    }

    public int getInvIncrease() {
        return invIncrease;
    }

    public void setInvIncrease(int invIncrease) {
        this.invIncrease = invIncrease;
    }

    public int getInvSubstract() {
        return invSubstract;
    }

    public void setInvSubstract(int invSubstract) {
        this.invSubstract = invSubstract;
    }

    public int getTransInvIncrease() {
        return transInvIncrease;
    }

    public void setTransInvIncrease(int transInvIncrease) {
        this.transInvIncrease = transInvIncrease;
    }

    public int getTransInvSubstract() {
        return transInvSubstract;
    }

    public void setTransInvSubstract(int transInvSubstract) {
        this.transInvSubstract = transInvSubstract;
    }
}
