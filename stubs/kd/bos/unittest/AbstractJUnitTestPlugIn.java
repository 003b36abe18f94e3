// Stand-in for the platform's base of JUnit tests run with a form: the stand-in has no form to
// open, so it is the base without a form (initData before each test, asserts, timeout rule).
package kd.bos.unittest;

public abstract class AbstractJUnitTestPlugIn extends AbstractJUnitTestWithOutFormPlugIn {
}
