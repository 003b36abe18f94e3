// Stand-in for the platform's base of JUnit tests run without a form: initData runs before each
// test (a JUnit @Before; subclasses override it and call super), the asserts come from
// org.junit.Assert, assertInvokeOperation fails the test on a failed operation with its messages,
// and the public timeout field is the test's JUnit @Rule (10 minutes unless replaced).
package kd.bos.unittest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.unittest.rules.KDTimeout;

public abstract class AbstractJUnitTestWithOutFormPlugIn extends Assert {

    @Rule
    public KDTimeout timeout = new KDTimeout(600000L);

    @Before
    public void initData() {
    }

    public void assertInvokeOperation(OperationResult result) {
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder(String.valueOf(result.getMessage()));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                message.append('\n').append(info.getMessage());
            }
            fail(message.toString());
        }
    }
}
