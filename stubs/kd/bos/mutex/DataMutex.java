// Stand-in for the platform's data mutex, in one JVM: a bill (entity key and data id) is held per
// mutex group until it is released; a require of a held bill is refused. Closing the handle frees
// nothing, as the locks outlive it; nothing here fails with the IOException the calls declare.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    /** Held bills: group|entity|data id. */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Each map gives dataObjId, groupId and entityKey; the result says per dataObjId whether this call got it. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requires) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> require : requires) {
            result.put(String.valueOf(require.get("dataObjId")), HELD.add(key(require)));
        }
        return result;
    }

    /** Frees the bills named as in batchrequire. */
    public void batchrelease(List<Map<String, Object>> releases) throws IOException {
        for (Map<String, Object> release : releases) {
            HELD.remove(key(release));
        }
    }

    private static String key(Map<String, Object> param) {
        return param.get("groupId") + "|" + param.get("entityKey") + "|" + param.get("dataObjId");
    }

    @Override
    public void close() throws IOException {
    }
}
