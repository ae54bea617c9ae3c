// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// a form's view, holding its model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    <T> T getControl(String key);

    void showTipNotification(String message);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showForm(FormShowParameter parameter);

    /** Refreshes a control's row on the client: nothing to do here. */
    default void updateView(String key, int row) {
    }

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    void showErrorNotification(String message);

    /** Enables or disables head fields. */
    default void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    /** Refreshes a control on the client: nothing to do here. */
    default void updateView(String key) {
    }
}
