// Stand-in for the payable module's verify service: outsourcing inbound against the AP finance bill (see BaseVerifyServiceImpl).
package kd.fi.ap.mservice.api.verify;

public class ApOminAutoVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ApOminAutoVerifyServiceImpl() {
        super(false, "im_mdc_ominbill", "im_mdc_omcmplinbill");
    }
}
