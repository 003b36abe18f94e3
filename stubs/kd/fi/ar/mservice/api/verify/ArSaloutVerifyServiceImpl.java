// Stand-in for the receivable module's verify service: sales outbound against the revenue confirmation (see BaseVerifyServiceImpl).
package kd.fi.ar.mservice.api.verify;

import kd.fi.ap.mservice.api.verify.BaseVerifyServiceImpl;

public class ArSaloutVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ArSaloutVerifyServiceImpl() {
        super(true, "im_saloutbill");
    }
}
