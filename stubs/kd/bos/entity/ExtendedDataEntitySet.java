// Stand-in for the platform's set of extended data entities handed to a conversion plug-in: the
// bills (or rows) by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey.toLowerCase(), k -> new ArrayList<>()).add(entity);
    }

    /** The entities of the key; an empty array when there are none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey.toLowerCase(), new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
