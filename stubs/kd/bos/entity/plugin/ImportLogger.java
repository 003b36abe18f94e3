// Stand-in for the platform's import log: the type of the log list handed to beforeImportData (nothing
// in the module writes one, so it holds nothing).
package kd.bos.entity.plugin;

public class ImportLogger {

    public static class ImportLog {
    }
}
