// Stand-in for the receivable module's service that pushes finance receivables. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ar.mservice.api.push;

import kd.fi.arapcommon.api.push.IPushBillService;

public class PushFinArBillServiceImpl implements IPushBillService {
}
