// Stand-in for the platform's business-data service: loads copies of the bills in the in-memory
// store (all their fields and entry rows, whatever the selection names). The "FromCache" variants
// read the same store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = MemoryStore.get().load(entityName, filters);
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get().load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : load(entityName, selectProperties, filters)) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }
}
