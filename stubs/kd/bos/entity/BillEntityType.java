// Stand-in for the platform's bill entity type; an extending entity names the entity it extends.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String extendName;

    public BillEntityType(String name) {
        super(name);
    }

    /** The entity this one extends; its own name when it extends none. */
    public String getExtendName() {
        return extendName == null ? getName() : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }
}
