// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a plain holder of how one bill is shown.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
