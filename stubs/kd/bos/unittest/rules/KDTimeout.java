// Stand-in for the platform's test timeout rule: a JUnit rule failing a test that runs longer than
// the given milliseconds.
package kd.bos.unittest.rules;

import java.util.concurrent.TimeUnit;

import org.junit.rules.Timeout;

public class KDTimeout extends Timeout {

    public KDTimeout(long millis) {
        super(millis, TimeUnit.MILLISECONDS);
    }
}
