// Stand-in for the platform's property metadata: a named field of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
