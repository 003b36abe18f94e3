// Stand-in for the platform's form plug-in base: the form runtime hands in the view (which holds
// the data model), calls registerListener when the form opens and itemClick when an item of a
// control the plug-in listens to is clicked.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;

public class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> itemClickControls = new HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void registerListener(EventObject e) {
    }

    /** Listens to clicks on the items of these controls (toolbars, buttons). */
    public void addItemClickListeners(String... controlKeys) {
        for (String key : controlKeys) {
            itemClickControls.add(key);
        }
    }

    public boolean listensToItemClick(String controlKey) {
        return itemClickControls.contains(controlKey);
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
