// Stand-in for the platform's save service: stores the bills in the in-memory store; a new bill
// and its entry rows get ids on first save.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.get().save(dataEntities);
    }
}
