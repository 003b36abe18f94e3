// Stand-in for the payable module's write-off service of provisional payables. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.push.IPushBillService;

public class BusBillWoffServiceImpl implements IPushBillService {
}
