// Stand-in for the payable module's settle service of cas_paybill against cas_paybill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class PaySelfSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public PaySelfSettleServiceImpl() {
        super("cas_paybill", "cas_paybill", false);
    }
}
