// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// logs to the console.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            @Override
            public void debug(String message) {
                System.out.println("DEBUG " + name + ": " + message);
            }

            @Override
            public void info(String message) {
                System.out.println("INFO  " + name + ": " + message);
            }

            @Override
            public void warn(String message) {
                System.out.println("WARN  " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }
        };
    }
}
