// Stand-in for the payable module's invoice sign service. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.push.IPushBillService;

public class InvoiceSignServiceImpl implements IPushBillService {
}
