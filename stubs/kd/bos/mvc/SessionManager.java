// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// no form pages are open here, so none is found.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return null;
    }
}
