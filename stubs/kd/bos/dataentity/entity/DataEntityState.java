// Stand-in for the platform's data-entity state: whether an object came from the store, and the
// push-changed mark that a conversion sets.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;
    private boolean pushChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
