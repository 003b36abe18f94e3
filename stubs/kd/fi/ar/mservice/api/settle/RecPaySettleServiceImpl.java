// Stand-in for the receivable module's settle service of cas_recbill against cas_paybill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class RecPaySettleServiceImpl extends BaseAssignSettleServiceImpl {

    public RecPaySettleServiceImpl() {
        super("cas_recbill", "cas_paybill", true);
    }
}
