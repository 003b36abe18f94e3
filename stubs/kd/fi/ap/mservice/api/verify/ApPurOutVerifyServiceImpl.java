// Stand-in for the payable module's verify service: purchase return against the AP finance bill (see BaseVerifyServiceImpl).
package kd.fi.ap.mservice.api.verify;

public class ApPurOutVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ApPurOutVerifyServiceImpl() {
        super(false, "im_purinbill");
    }
}
