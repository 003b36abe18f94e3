// Stand-in for the receivable module's verify service: sales return against the revenue confirmation (see BaseVerifyServiceImpl).
package kd.fi.ar.mservice.api.verify;

import kd.fi.ap.mservice.api.verify.BaseVerifyServiceImpl;

public class ArSaloutReturnVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ArSaloutReturnVerifyServiceImpl() {
        super(true, "im_saloutbill");
    }
}
