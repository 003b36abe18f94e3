// Stand-in for the payable module's settle service of cas_paybill against cas_recbill (see BaseAssignSettleServiceImpl).
package kd.fi.ap.mservice.api.settle;

public class PayRecSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public PayRecSettleServiceImpl() {
        super("cas_paybill", "cas_recbill", false);
    }
}
