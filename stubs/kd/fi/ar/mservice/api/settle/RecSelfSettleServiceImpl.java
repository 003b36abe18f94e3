// Stand-in for the receivable module's settle service of cas_recbill against cas_recbill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class RecSelfSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public RecSelfSettleServiceImpl() {
        super("cas_recbill", "cas_recbill", true);
    }
}
