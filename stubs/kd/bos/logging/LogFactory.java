// Stand-in for the platform's log factory: hands on to java.util.logging under the class's name.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable cause) {
                logger.log(Level.SEVERE, message, cause);
            }
        };
    }
}
