// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
}
