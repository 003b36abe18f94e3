// Stand-in for the payable module's verify service: purchase inbound against the AP finance bill (see BaseVerifyServiceImpl).
package kd.fi.ap.mservice.api.verify;

public class ApPurInVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ApPurInVerifyServiceImpl() {
        super(false, "im_purinbill");
    }
}
