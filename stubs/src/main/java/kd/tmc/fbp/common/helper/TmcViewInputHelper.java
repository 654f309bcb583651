// Stand-in for the treasury base library's TmcViewInputHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/** Must-input checks and small field-state changes on a form view. */
public class TmcViewInputHelper {
    private TmcViewInputHelper() {
    }

    /**
     * True when every key has a value. Otherwise a tip names the first empty field and the result is
     * false. The flag is not used.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                IDataEntityProperty prop = model.getProperty(key);
                String caption = prop != null && prop.getDisplayName() != null ? prop.getDisplayName().toString() : key;
                view.showTipNotification(String.format(
                        ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common"), caption));
                return false;
            }
        }
        return true;
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Object control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Sets the value without firing the property-changed event. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /** Keeps only the combo items whose value is listed, in the order of the field's items. */
    public static void resetComboItems(List<String> values, String comboKey, IFormView view) {
        Object control = view.getControl(comboKey);
        IDataEntityProperty prop = view.getModel().getProperty(comboKey);
        if (!(control instanceof ComboEdit)) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        if (prop instanceof ComboProp && ((ComboProp) prop).getComboItems() != null) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (values.contains(item.getValue())) {
                    items.add(new ComboItem(item.getName(), item.getValue()));
                }
            }
        } else {
            for (String value : values) {
                items.add(new ComboItem(new LocaleString(value), value));
            }
        }
        ((ComboEdit) control).setComboItems(items);
    }
}
