// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the wrapped task clears the thread's request context when it ends.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
