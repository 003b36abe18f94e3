// Stand-in for the payable module's settle service of ap_finapbill against ap_finapbill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class ApSelfSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ApSelfSettleServiceImpl() {
        super("ap_finapbill", "ap_finapbill", false);
    }
}
