// Part of the platform stand-in (no Kingdee class of this name): a view that holds its model and
// records the tips, the forms and the enabled/locked fields it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;

public class PlainFormView implements IFormView {
    private final IDataModel model;
    private final Map<String, Object> controls = new HashMap<>();
    /** the tips shown, in order */
    public final List<String> tips = new ArrayList<>();
    /** the forms shown, in order */
    public final List<FormShowParameter> forms = new ArrayList<>();
    /** enabled state by "key#row" */
    public final Map<String, Boolean> enabled = new HashMap<>();
    /** the error messages shown, in order */
    public final List<String> errors = new ArrayList<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final String pageId = java.util.UUID.randomUUID().toString();

    public PlainFormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** An entry of the bill has a grid; another key is a base-data field's control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, model.getDataEntityType().entryTypes().containsKey(key) ? new EntryGrid()
                : new kd.bos.form.field.BasedataEdit(key));
        }
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        forms.add(parameter);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The page's cache, shared with whoever names the page by its id. */
    @Override
    public IPageCache getPageCache() {
        return new kd.bos.mvc.cache.PageCache(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }
}
