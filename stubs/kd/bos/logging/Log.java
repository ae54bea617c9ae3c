// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    default void info(String message, Throwable t) {
        info(message + ": " + t);
    }

    /** "{}" in the format stands for the next argument. */
    default void info(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        info(sb.append(format.substring(from)).toString());
    }

    default boolean isInfoEnabled() {
        return true;
    }

    void warn(String message);

    default void warn(Throwable t) {
        warn(String.valueOf(t));
    }

    default void warn(String message, Throwable t) {
        warn(message + ": " + t);
    }

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
