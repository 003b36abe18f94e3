// Stand-in for the platform's import plug-in: the import calls beforeImportData with each header row
// (its values as a map, base data as {"number": ...}) before the row is saved; false skips the row.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> logs) {
        return true;
    }
}
