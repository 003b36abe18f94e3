// Part of the platform stand-in (not a platform class): a plain open form as the form runtime runs
// it. It holds the data model and the plug-ins, opens the form (registerListener), passes clicks on
// the items of a control to the plug-ins listening to it, and records the notices shown.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class StubFormView implements IFormView {

    private final IDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> successNotices = new ArrayList<>();
    private final List<String> errorNotices = new ArrayList<>();

    public StubFormView(IDataModel model, AbstractFormPlugin... plugins) {
        this.model = model;
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            this.plugins.add(plugin);
        }
    }

    /** Opens the form: each plug-in registers its listeners. */
    public StubFormView open() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        return this;
    }

    /** The user clicks an item of a control (a toolbar item, or a button with the same key). */
    public void click(String controlKey, String itemKey) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.listensToItemClick(controlKey)) {
                plugin.itemClick(new ItemClickEvent(this, itemKey));
            }
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotices.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotices.add(message);
    }

    public List<String> getSuccessNotices() {
        return successNotices;
    }

    public List<String> getErrorNotices() {
        return errorNotices;
    }
}
