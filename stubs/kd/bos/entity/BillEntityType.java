// Stand-in for the platform's bill entity type. The stand-in has no extending entities, so the
// entity a bill type extends is itself.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return getName();
    }
}
