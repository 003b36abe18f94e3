// Stand-in for the platform's import log: the messages an import run collects per row.
package kd.bos.entity.plugin;

public class ImportLogger {

    public static class ImportLog {
    }
}
