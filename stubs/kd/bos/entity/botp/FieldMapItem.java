// Stand-in for the platform's field mapping of a conversion rule: a target field filled from a
// source field, or with a fixed value when it has no source field. An entry field is written
// "entrykey.field" (the stand-in has no metadata to tell which entry a field belongs to); a source
// key without an entry prefix on an entry target reads the source bill's head.
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String targetFieldKey;
    private final String sourceFieldKey;
    private final Object value;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey, Object value) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
        this.value = value;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    /** The fixed value used when there is no source field. */
    public Object getValue() {
        return value;
    }
}
