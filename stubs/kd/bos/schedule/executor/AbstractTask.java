// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the base class of a schedule task; the scheduler (here the example) calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
