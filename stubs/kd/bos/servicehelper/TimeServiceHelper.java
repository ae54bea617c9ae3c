// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
