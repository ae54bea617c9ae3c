// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// runs the task with the request context it was handed.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public void run() {
        RequestContext.set(context);
        task.run();
    }
}
