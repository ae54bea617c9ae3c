/*
 * Carries one work-order entry row through a batch time change: the bill and entry ids, the entry
 * index, the bill number, the validation error text, and whether the transaction type releases
 * start of work.
 */
package kd.bd.mpdm.common.mftorder.entity;

import java.util.Objects;

/**
 * 生产工单批量修改时间的行信息：单据、分录及校验不通过的错误信息
 */
public class ModTimeRowInfo {
    /** 单据ID */
    private String pkValue;
    /** 分录ID */
    private String entryId;
    /** 分录下标 */
    private int seq;
    /** 单据编号 */
    private String billNo;
    /** 错误信息 */
    private String errorInfo;
    /** 交易类型是否下达开工 */
    private boolean transmitbeginwork;

    public ModTimeRowInfo() {
    }

    /**
     * Arguments follow field order; errorInfo can also be filled in later through its setter once
     * validation runs.
     */
    public ModTimeRowInfo(String pkValue, String entryId, int seq, String billNo, String errorInfo, boolean transmitbeginwork) {
        this.pkValue = pkValue;
        this.entryId = entryId;
        this.seq = seq;
        this.billNo = billNo;
        this.errorInfo = errorInfo;
        this.transmitbeginwork = transmitbeginwork;
    }

    public String getPkValue() {
        return pkValue;
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isTransmitbeginwork() {
        return transmitbeginwork;
    }

    public void setTransmitbeginwork(boolean transmitbeginwork) {
        this.transmitbeginwork = transmitbeginwork;
    }

    /**
     * Two rows are equal only when all six fields match, errorInfo included, so the same entry
     * carrying a different error message counts as a different row in a set or as a map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModTimeRowInfo)) {
            return false;
        }
        ModTimeRowInfo other = (ModTimeRowInfo) o;
        return seq == other.seq && transmitbeginwork == other.transmitbeginwork && Objects.equals(pkValue, other.pkValue)
                && Objects.equals(entryId, other.entryId) && Objects.equals(billNo, other.billNo)
                && Objects.equals(errorInfo, other.errorInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal rows share a hash; changing a
        // field after the row is put in a HashSet makes it hard to find again.
        return Objects.hash(pkValue, entryId, seq, billNo, errorInfo, transmitbeginwork);
    }
}
