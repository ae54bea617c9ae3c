// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
