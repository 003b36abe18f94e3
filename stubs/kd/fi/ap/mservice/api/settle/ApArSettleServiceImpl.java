// Stand-in for the payable module's settle service of ap_finapbill against ar_finarbill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class ApArSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ApArSettleServiceImpl() {
        super("ap_finapbill", "ar_finarbill", false);
    }
}
