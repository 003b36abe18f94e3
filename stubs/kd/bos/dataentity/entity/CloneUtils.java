// Stand-in for the platform's object cloning: a deep copy of a bill or row, its entry rows
// copied too (references to other objects are shared). With clearPk the copies lose their ids,
// so a save gives them new ones.
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPk;

    /** onlyDbProperty: the stand-in's objects hold only stored fields, so every field is copied. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject source) {
        return copy(source, clearPk);
    }

    /** Deep copy of an object and its entry rows. */
    public static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (String key : source.getPropertyNames()) {
            Object value = source.get(key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, clearPk));
                }
                target.set(key, copyRows);
            } else if (!(clearPk && "id".equals(key))) {
                target.set(key, value);
            }
        }
        return target;
    }
}
