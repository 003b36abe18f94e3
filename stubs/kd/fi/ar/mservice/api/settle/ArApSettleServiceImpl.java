// Stand-in for the receivable module's settle service of ar_finarbill against ap_finapbill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class ArApSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ArApSettleServiceImpl() {
        super("ar_finarbill", "ap_finapbill", true);
    }
}
