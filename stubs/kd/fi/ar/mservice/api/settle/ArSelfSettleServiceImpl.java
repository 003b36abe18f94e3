// Stand-in for the receivable module's settle service of ar_finarbill against ar_finarbill (see BaseAssignSettleServiceImpl).
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.BaseAssignSettleServiceImpl;

public class ArSelfSettleServiceImpl extends BaseAssignSettleServiceImpl {

    public ArSelfSettleServiceImpl() {
        super("ar_finarbill", "ar_finarbill", true);
    }
}
