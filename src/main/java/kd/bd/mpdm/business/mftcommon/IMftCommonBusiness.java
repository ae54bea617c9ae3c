package kd.bd.mpdm.business.mftcommon;

import java.util.Map;

/**
 * 制造工单公共接口
 */
public interface IMftCommonBusiness {

    /**
     * 生成返回值MAP
     *
     * @param errorString 错误信息
     * @param success 是否成功
     * @param errorcode 错误码
     * @return 返回值（success、message、errorcode）
     */
    Map<String, Object> genReturnMap(String errorString, Boolean success, String errorcode);
}
