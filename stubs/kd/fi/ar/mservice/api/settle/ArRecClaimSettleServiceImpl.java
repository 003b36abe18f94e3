// Stand-in for the receivable module's settle service of claimed receipts: ar_finarbill against cas_recbill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class ArRecClaimSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ArRecClaimSettleServiceImpl() {
        super("ar_finarbill", "cas_recbill", true);
    }
}
