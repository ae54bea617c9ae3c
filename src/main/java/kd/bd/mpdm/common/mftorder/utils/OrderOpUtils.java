/*
 * Builds one error text from an operation result. It starts with the result's own message when
 * that is non-null, then appends the message of every error or validation info in order. Nothing
 * separates the parts, and a result with no message and no infos gives an empty string.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 单据操作结果工具类
 */
public class OrderOpUtils {

    /**
     * 操作失败的详细信息：结果信息及各条错误或校验信息
     *
     * @param result 操作结果
     * @return 错误详情
     */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder();
        if (result.getMessage() != null) {
            detail.append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            detail.append(info.getMessage());
        }
        return detail.toString();
    }
}
