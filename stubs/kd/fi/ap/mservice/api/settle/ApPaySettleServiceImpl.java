// Stand-in for the payable module's settle service of ap_finapbill against cas_paybill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class ApPaySettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ApPaySettleServiceImpl() {
        super("ap_finapbill", "cas_paybill", false);
    }
}
