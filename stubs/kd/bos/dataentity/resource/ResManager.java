// Stand-in for the platform's resource manager: gives the default text, formatted with
// String.format when arguments are given (no translations are loaded).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
