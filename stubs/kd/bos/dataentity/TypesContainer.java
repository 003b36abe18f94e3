// Stand-in for the platform's type container: creates an instance of a class by its name.
package kd.bos.dataentity;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, BosErrorCode.systemError, "cannot create " + className + ": " + e);
        }
    }
}
