// Stand-in for the platform's main entity type: the type of a bill (or base data) of one entity key,
// with its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
