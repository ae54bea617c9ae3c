/*
 * Describes one lock target for bulk maintenance, either a whole bill or a single entry row, plus
 * the reason its lock failed. The two public constructors fix which kind it is through the entryId
 * flag. Every field except errMsg is final, and errMsg is filled in afterwards by setErrMsg.
 */
package kd.bd.mpdm.business.helper.bean;

import java.io.Serializable;

/**
 * 批量维护的锁定对象：单据（单据头锁）或单据分录（分录锁），以及加锁失败的原因
 */
public class BillMutexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private final String entityName;

    /** 单据ID或分录ID */
    private final String id;

    /** 分录所属单据ID，单据头锁为空 */
    private final String parentId;

    /** 单据编号 */
    private final String billNo;

    /** 分录编号（分录锁的锁定编号） */
    private final String entryNo;

    /** 分录行号 */
    private final int seq;

    /** 是否分录锁 */
    private final boolean entryId;

    /** 加锁失败原因 */
    private String errMsg;

    /**
     * 单据头锁
     *
     * @param entityName 实体编码
     * @param id 单据ID
     * @param billNo 单据编号
     */
    public BillMutexInfo(String entityName, String id, String billNo) {
        // A bill-level lock has no parent, entry number or row, so these are null and 0 and the
        // flag is false.
        this(entityName, id, null, billNo, null, 0, false);
    }

    /**
     * 分录锁
     *
     * @param entityName 实体编码
     * @param id 分录ID
     * @param parentId 分录所属单据ID
     * @param billNo 单据编号
     * @param entryNo 分录编号
     * @param seq 分录行号
     */
    public BillMutexInfo(String entityName, String id, String parentId, String billNo, String entryNo, int seq) {
        // An entry lock always sets the flag to true, so isEntryId tells the two kinds apart.
        this(entityName, id, parentId, billNo, entryNo, seq, true);
    }

    /**
     * Shared by both constructors and private, so the flag always matches the constructor used.
     */
    private BillMutexInfo(String entityName, String id, String parentId, String billNo, String entryNo, int seq,
                          boolean entryId) {
        this.entityName = entityName;
        this.id = id;
        this.parentId = parentId;
        this.billNo = billNo;
        this.entryNo = entryNo;
        this.seq = seq;
        this.entryId = entryId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntryNo() {
        return entryNo;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isEntryId() {
        return entryId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * The only mutable state; it stays null until a failed lock records its message.
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
