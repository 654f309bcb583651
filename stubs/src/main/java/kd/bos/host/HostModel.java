// Stand-in for the host platform's form data model (behind IDataModel): the stand-in host's own class.
package kd.bos.host;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * The filter panel's values, held in one DynamicObject whose type is named after the form. A field
 * declared with an entity (base data) turns ids into the entity's rows of the store, and arrays of
 * ids into multi-select values (rows holding pkid and fbasedataid). A change of value tells the
 * change listener (the host, which calls propertyChanged on the plugins), except inside
 * beginInit/endInit.
 */
public class HostModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject entity;
    private final Map<String, String> fieldEntities;
    private BiConsumer<String, Object> noteListener = (k, v) -> { };
    private BiConsumer<IDataEntityProperty, ChangeData> changeListener = (p, c) -> { };
    private int initLevel;
    private final java.util.Set<String> integerFields = new java.util.HashSet<>();

    public HostModel(String formId, Map<String, String> fieldEntities) {
        this.type = new MainEntityType(formId);
        this.entity = new DynamicObject(type);
        this.fieldEntities = fieldEntities;
    }

    /** Told of every value set (field, new value). */
    public void setNoteListener(BiConsumer<String, Object> noteListener) { this.noteListener = noteListener; }

    /** Told of every change outside beginInit/endInit. */
    public void setChangeListener(BiConsumer<IDataEntityProperty, ChangeData> changeListener) { this.changeListener = changeListener; }

    /** The field values, in the order the fields were first set. */
    public Map<String, Object> getValues() { return entity.getValues(); }

    @Override
    public Object getValue(String key) { return entity.getValues().get(key); }

    @Override
    public void setValue(String key, Object value) {
        Object newValue = convert(key, value);
        Object oldValue = entity.getValues().get(key);
        boolean known = entity.getValues().containsKey(key);
        entity.set(key, newValue);
        property(key);
        if (known && Objects.equals(oldValue, newValue)) {
            return;
        }
        noteListener.accept(key, newValue);
        if (initLevel == 0) {
            changeListener.accept(property(key), new ChangeData(0, oldValue, newValue));
        }
    }

    @Override
    public DynamicObject getDataEntity() { return entity; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public IDataEntityProperty getProperty(String key) { return property(key); }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            p = new DynamicProperty(key);
            type.addProperty(p);
        }
        return p;
    }

    /** Declares an integer field: numbers set on it are held as Integer. */
    public void addIntegerField(String key) { integerFields.add(key); }

    /** Declares a field (its display name, or a drop-down property with items) before the page opens. */
    public void addProperty(IDataEntityProperty property) { type.addProperty(property); }

    @Override
    public void beginInit() { initLevel++; }

    @Override
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }

    /**
     * Ids become rows of the field's entity (a base-data field), and arrays become multi-select
     * values (so do lists of objects, whatever the field); text becomes a String; a number set on a date
     * field (epoch milliseconds, as a date handed through JSON arrives) becomes a Date; other values stay.
     */
    Object convert(String key, Object value) {
        if (value instanceof CharSequence && !(value instanceof String)) {
            return value.toString(); // a text field holds a String
        }
        if (value instanceof Number && integerFields.contains(key)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && key.contains("date")) {
            return new java.util.Date(((Number) value).longValue()); // a date field (named so, as the view takes it) holds a Date
        }
        String entityNumber = fieldEntities.get(key);
        Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        if (v instanceof Collection && !(v instanceof MulBasedataDynamicObjectCollection)
                && (entityNumber != null || v instanceof DynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection coll = new MulBasedataDynamicObjectCollection();
            for (Object o : (Collection<?>) v) {
                DynamicObject ref = o instanceof DynamicObject ? (DynamicObject) o : lookup(entityNumber, o);
                if (ref != null && ref.getValues().containsKey("fbasedataid")) {
                    coll.add(ref);
                    continue;
                }
                DynamicObject row = new DynamicObject();
                row.set("pkid", (long) coll.size() + 1);
                row.set("fbasedataid", ref);
                row.set("fbasedataid_id", ref == null ? null : ref.getPkValue());
                coll.add(row);
            }
            return coll;
        }
        if (entityNumber == null || value == null || value instanceof DynamicObject || v instanceof Collection) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        return lookup(entityNumber, value);
    }

    /** The row of the entity with that id, or an object holding just the id. */
    static DynamicObject lookup(String entityNumber, Object id) {
        if (id == null) {
            return null;
        }
        for (DynamicObject row : entityNumber == null ? new java.util.ArrayList<DynamicObject>() : EntityStore.rows(entityNumber)) {
            if (row.getPkValue() != null && String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                return row;
            }
        }
        DynamicObject o = new DynamicObject();
        o.set("id", id instanceof Number ? (Object) ((Number) id).longValue() : id);
        return o;
    }
}
