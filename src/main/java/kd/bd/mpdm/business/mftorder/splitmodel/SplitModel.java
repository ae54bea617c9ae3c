/*
 * Holds one split model's configuration as plain strings: entity keys, form ids, field keys and
 * push rule ids that the split code reads instead of hard-coding them for one order type. Each
 * value goes in through its setter and comes back from its getter unchanged, with no checks,
 * defaults or derived values, so a field never set reads as null. Instances are mutable and
 * unsynchronised, so a model shared between callers shows whatever setter ran last.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

/**
 * @Description. 拆单业务模型
 */
public class SplitModel {
    private String defaultSplitType;//默认拆单类型
    /**
     * Stored separately from its display name below; nothing here keeps the two consistent.
     */
    private String mforder;//上游订单fk字段
    private String mforderName;//上游订单fk字段名称
    private String xmftOrderEntity;//父工单实体key
    private String mftechEntity;//工艺单实体key
    private String mftStockEntity;//生产订单下库存单实体key
    private String xmftStockEntity;//未上层展开的工单子级实体key
    private String mftorderF7;//上游订单单据F7字段key
    private String splitLogName;//拆单日志类名
    private String splitProgressFormId;//拆单进度form
    private String splitResFormId;//拆单结果form
    private String batchSplitFormId;//批量拆单form
    private String mftinbillEntity;//生产入库退库 单实体
    private String srcsplitbillseqKey;//来源拆单日志单号
    /**
     * The six push rule ids come in Om and Pom variants and are each stored on their own; the
     * class does not tie a rule to its partner.
     */
    private String pushPomRuleId;//下推计划投料规则ID
    private String pushOmRuleId;//下推计划投产规则ID
    private String pushOmManFtechRuleId;//下推工单工艺规则ID
    private String pushPomManFtechRuleId;//下推计划投料工艺规则ID
    private String pushOmMfStockRuleId;//下推工单库存规则ID
    private String pushPomMfStockRuleId;//下推计划投料库存规则ID
    /**
     * Kept as a separate field from defaultSplitType, and no code here relates the two values.
     */
    private String modetype;//拆单类型



    public String getDefaultSplitType() {
        return defaultSplitType;
    }

    /**
     * Accepts any string, including null, without checking it against the modetype field.
     */
    public void setDefaultSplitType(String defaultSplitType) {
        this.defaultSplitType = defaultSplitType;
    }

    public String getMforder() {
        return mforder;
    }

    public void setMforder(String mforder) {
        this.mforder = mforder;
    }

    public String getMforderName() {
        return mforderName;
    }

    public void setMforderName(String mforderName) {
        this.mforderName = mforderName;
    }

    public String getXmftOrderEntity() {
        return xmftOrderEntity;
    }

    public void setXmftOrderEntity(String xmftOrderEntity) {
        this.xmftOrderEntity = xmftOrderEntity;
    }

    public String getMftechEntity() {
        return mftechEntity;
    }

    public void setMftechEntity(String mftechEntity) {
        this.mftechEntity = mftechEntity;
    }

    public String getMftStockEntity() {
        return mftStockEntity;
    }

    public void setMftStockEntity(String mftStockEntity) {
        this.mftStockEntity = mftStockEntity;
    }

    public String getXmftStockEntity() {
        return xmftStockEntity;
    }

    public void setXmftStockEntity(String xmftStockEntity) {
        this.xmftStockEntity = xmftStockEntity;
    }

    public String getMftorderF7() {
        return mftorderF7;
    }

    public void setMftorderF7(String mftorderF7) {
        this.mftorderF7 = mftorderF7;
    }

    public String getSplitLogName() {
        return splitLogName;
    }

    public void setSplitLogName(String splitLogName) {
        this.splitLogName = splitLogName;
    }

    public String getSplitProgressFormId() {
        return splitProgressFormId;
    }

    public void setSplitProgressFormId(String splitProgressFormId) {
        this.splitProgressFormId = splitProgressFormId;
    }

    public String getSplitResFormId() {
        return splitResFormId;
    }

    public void setSplitResFormId(String splitResFormId) {
        this.splitResFormId = splitResFormId;
    }

    public String getBatchSplitFormId() {
        return batchSplitFormId;
    }

    public void setBatchSplitFormId(String batchSplitFormId) {
        this.batchSplitFormId = batchSplitFormId;
    }

    /**
     * OmSplitTaskImpl.updateOrderBills uses this value as the entity to query, so it must name an
     * entity that has billentry.manuentryid, billstatus and auditdate fields.
     */
    public String getMftinbillEntity() {
        return mftinbillEntity;
    }

    /**
     * Must be set before updateOrderBills runs, since that method passes this value to the query
     * unchecked.
     */
    public void setMftinbillEntity(String mftinbillEntity) {
        this.mftinbillEntity = mftinbillEntity;
    }

    public String getSrcsplitbillseqKey() {
        return srcsplitbillseqKey;
    }

    public void setSrcsplitbillseqKey(String srcsplitbillseqKey) {
        this.srcsplitbillseqKey = srcsplitbillseqKey;
    }

    public String getPushPomRuleId() {
        return pushPomRuleId;
    }

    public void setPushPomRuleId(String pushPomRuleId) {
        this.pushPomRuleId = pushPomRuleId;
    }

    public String getPushOmRuleId() {
        return pushOmRuleId;
    }

    public void setPushOmRuleId(String pushOmRuleId) {
        this.pushOmRuleId = pushOmRuleId;
    }

    public String getPushOmManFtechRuleId() {
        return pushOmManFtechRuleId;
    }

    public void setPushOmManFtechRuleId(String pushOmManFtechRuleId) {
        this.pushOmManFtechRuleId = pushOmManFtechRuleId;
    }

    public String getPushOmMfStockRuleId() {
        return pushOmMfStockRuleId;
    }

    public void setPushOmMfStockRuleId(String pushOmMfStockRuleId) {
        this.pushOmMfStockRuleId = pushOmMfStockRuleId;
    }

    public String getPushPomManFtechRuleId() {
        return pushPomManFtechRuleId;
    }

    public void setPushPomManFtechRuleId(String pushPomManFtechRuleId) {
        this.pushPomManFtechRuleId = pushPomManFtechRuleId;
    }

    public String getPushPomMfStockRuleId() {
        return pushPomMfStockRuleId;
    }

    public void setPushPomMfStockRuleId(String pushPomMfStockRuleId) {
        this.pushPomMfStockRuleId = pushPomMfStockRuleId;
    }

    public String getModetype() {
        return modetype;
    }

    /**
     * Like the other setters, stores the value as given, null included, with no validation.
     */
    public void setModetype(String modetype) {
        this.modetype = modetype;
    }
}
