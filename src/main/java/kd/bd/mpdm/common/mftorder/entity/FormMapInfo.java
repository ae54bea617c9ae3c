/*
 * Pairs one work-order object with the entry indexes selected on it, so the two travel together as
 * one value.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据与其选中行的下标
 */
public class FormMapInfo {
    /** 生产工单 */
    private DynamicObject bills;
    /** 选中行的分录下标 */
    private int[] selectRows;

    public DynamicObject getBills() {
        return bills;
    }

    public void setBills(DynamicObject bills) {
        this.bills = bills;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * The array is stored by reference, so later changes the caller makes to it show through
     * getSelectRows.
     */
    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }
}
