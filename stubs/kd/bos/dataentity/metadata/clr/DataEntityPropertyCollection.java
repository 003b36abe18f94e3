// Stand-in for the platform's property collection of an entity type: properties by name;
// get returns null for a name the type does not have.
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection {

    private final Map<String, DynamicProperty> byName = new ConcurrentHashMap<>();

    public DynamicProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public void put(DynamicProperty property) {
        byName.put(property.getName().toLowerCase(), property);
    }
}
