// Stand-in for the payable module's settle service of ap_finapbill against cas_recbill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class ApRecSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ApRecSettleServiceImpl() {
        super("ap_finapbill", "cas_recbill", false);
    }
}
