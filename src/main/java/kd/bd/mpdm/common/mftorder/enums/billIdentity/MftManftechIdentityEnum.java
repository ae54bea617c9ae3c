/*
 * Looks up the operation-plan bill key for a manufacturing bill key by scanning two fixed pairs.
 */
package kd.bd.mpdm.common.mftorder.enums.billIdentity;

/**
 * 制造单据与其工序计划单据标识的对应
 */
public enum MftManftechIdentityEnum {
    /** 生产工单 -> 工序计划 */
    POM_MFTORDER("pom_mftorder", "sfc_manftech"),
    /** 委外工单 -> 委外工序计划 */
    OM_MFTORDER("om_mftorder", "om_mfttechnics");

    private final String entityKey;
    private final String manftechKey;

    MftManftechIdentityEnum(String entityKey, String manftechKey) {
        this.entityKey = entityKey;
        this.manftechKey = manftechKey;
    }

    /**
     * 按制造单据标识取工序计划单据标识
     *
     * @param entityKey 制造单据标识
     * @return 工序计划单据标识，未知单据为 null
     */
    public static String getBillIdentityByEntityKey(String entityKey) {
        for (MftManftechIdentityEnum value : values()) {
            // equals is called on the constant's key, so a null argument simply matches nothing.
            // For example, pom_mftorder yields sfc_manftech, while null or an unlisted key falls
            // through to null.
            if (value.entityKey.equals(entityKey)) {
                return value.manftechKey;
            }
        }
        return null;
    }
}
