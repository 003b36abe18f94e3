// Stand-in for the payable module's verify service: outsourcing inbound return against the AP finance bill (see BaseVerifyServiceImpl).
package kd.fi.ap.mservice.api.verify;

public class ApOmiReturnAutoVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ApOmiReturnAutoVerifyServiceImpl() {
        super(false, "im_mdc_ominbill", "im_mdc_omcmplinbill");
    }
}
