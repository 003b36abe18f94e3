// Stand-in for the receivable module's settle service of ar_finarbill against cas_paybill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class ArPaySettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ArPaySettleServiceImpl() {
        super("ar_finarbill", "cas_paybill", true);
    }
}
