// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The app a form was opened from (the "appId" custom parameter; null when not given). */
    public static String getBizAppId(FormShowParameter parameter) {
        Object appId = parameter.getCustomParams().get("appId");
        return appId == null ? null : appId.toString();
    }

    /** The parameter to show a bill's list (as a lookup list when asked). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
