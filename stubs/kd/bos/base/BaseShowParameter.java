// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A plain holder: the form of one base-data object.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
