// Stand-in for the platform's delete service: removes bills from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.get().delete(entityName, filters);
    }
}
