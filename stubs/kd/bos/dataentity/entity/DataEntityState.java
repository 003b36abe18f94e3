// Stand-in for the platform's data-entity state: the push-changed mark that a conversion sets.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean pushChanged;

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
