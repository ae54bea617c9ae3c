package kd.bd.mpdm.common.bombasedata;

/**
 * BOM替代方案常量
 */
public class ReplacePlanConsts {

    /**
     * BOM替代范围基础配置（mpdm_bomrepconfig）的预置数据ID
     */
    public static final Long BOMREPCONFIGID = 1L;
}
