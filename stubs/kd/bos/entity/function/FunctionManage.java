// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the functions an expression may call (the project's expressions call none).
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
