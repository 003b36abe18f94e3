// Stand-in for the receivable module's write-off service of finance receivables. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ar.mservice.api.writeoff;

import kd.fi.arapcommon.api.push.IPushBillService;

public class ArWriteOffServiceImpl implements IPushBillService {
}
