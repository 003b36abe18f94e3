// Stand-in for the platform's DynamicObjectType: the type of a bill or of an entry row, named by its
// entity (or entry) key. Its properties are learned as values are set on its objects, and an entry
// property is added the first time a row collection of that key is asked for.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public DynamicProperty findProperty(String propName) {
        return properties.get(propName);
    }

    /** Registers a plain field on first use. */
    public synchronized void registerSimpleProperty(String propName) {
        if (properties.get(propName) == null) {
            properties.put(new DynamicProperty(propName));
        }
    }

    /** The entry property of this key, added with its row type on first use. */
    public synchronized EntryProp registerEntryProperty(String propName) {
        DynamicProperty prop = properties.get(propName);
        if (prop instanceof EntryProp) {
            return (EntryProp) prop;
        }
        EntryProp entryProp = new EntryProp(propName, new DynamicObjectType(propName));
        properties.put(entryProp);
        return entryProp;
    }
}
