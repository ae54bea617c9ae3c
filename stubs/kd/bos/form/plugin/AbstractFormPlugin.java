// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A plain holder of the view it is bound to.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
