// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// triggering an event records it in TRIGGERED.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {
    /** event number and its source, one entry a trigger */
    public static final List<String[]> TRIGGERED = Collections.synchronizedList(new ArrayList<>());

    public static void triggerEventSubscribe(String eventNumber, String source) {
        TRIGGERED.add(new String[] {eventNumber, source});
    }
}
