// Stand-in for the payable module's unsettle service. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.IUnSettleService;

public class ApUnSettleServiceImpl implements IUnSettleService {
}
