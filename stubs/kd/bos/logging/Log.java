// Stand-in for the Kingdee platform interface of this name, written from this project's calls.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
