// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a task runs on its own thread with the caller's request context; the call waits for it.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    public static void executeOnce(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        thread.start();
        try {
            // The platform's pool does not wait.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
