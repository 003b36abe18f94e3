// Stand-in for the platform's data mutex, in one JVM: a bill (entity key and data id) is held per
// mutex group until it is released; a require of a held bill is refused. Closing the handle frees
// nothing, as the locks outlive it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    /** Held bills: group|entity|data id to the operation holding it. */
    private static final Map<String, Object> HELD = new ConcurrentHashMap<>();

    private boolean closed;

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Each map gives dataObjId, groupId, entityKey and operationKey; the result says per dataObjId whether it is held now. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requires) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> require : requires) {
            boolean got = HELD.putIfAbsent(key(require), require.get("operationKey")) == null;
            result.put(String.valueOf(require.get("dataObjId")), got);
        }
        return result;
    }

    /** Frees the bills named as in batchrequire; the result says per dataObjId whether it was held. */
    public Map<String, Boolean> batchrelease(List<Map<String, Object>> releases) throws IOException {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> release : releases) {
            result.put(String.valueOf(release.get("dataObjId")), HELD.remove(key(release)) != null);
        }
        return result;
    }

    private String key(Map<String, Object> param) throws IOException {
        if (closed) {
            throw new IOException("data mutex is closed");
        }
        return param.get("groupId") + "|" + param.get("entityKey") + "|" + param.get("dataObjId");
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
