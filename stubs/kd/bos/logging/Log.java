// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable cause);
}
