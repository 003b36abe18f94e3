// Stand-in for the payable module's verify service: purchase receipt against the AP finance bill (see BaseVerifyServiceImpl).
package kd.fi.ap.mservice.api.verify;

public class ApPurRecedAutoVerifyServiceImpl extends BaseVerifyServiceImpl {

    public ApPurRecedAutoVerifyServiceImpl() {
        super(false, "im_purreceivebill");
    }
}
