// Stand-in for the platform's query service: selections over the bills of the in-memory store.
// A selection naming entry fields gives one row per entry row; a reference selected by its name
// holds the referenced id.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

/**
 * Answers every query from the in-memory store rather than the platform's database, copying each
 * result row's selected values into a new DynamicObject; queryDataSet ignores algoKey.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Map<String, Object>> rows = MemoryStore.get().query(entityName, selectFields, filters, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(MemoryStore.get().query(entityName, selectFields, filters, orderBy));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return MemoryStore.get().exists(entityName, filters);
    }
}
