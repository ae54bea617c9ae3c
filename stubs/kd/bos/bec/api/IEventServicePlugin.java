// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// what the event service calls on a plugin.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
