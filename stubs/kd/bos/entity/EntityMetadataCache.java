// Stand-in for the platform's metadata cache: one type object per entity key, made on first use.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    public static BillEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber.toLowerCase(), BillEntityType::new);
    }
}
