// Stand-in for the host platform's AbstractListPlugin (kd.bos.list.plugin): written from the project's calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** Base of list-page plugins: the host gives it its view, then calls the hooks. */
public class AbstractListPlugin {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public void registerListener(EventObject e) {
    }

    public void initialize() {
    }
}
