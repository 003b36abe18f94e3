// Stand-in for the receivable module's unsettle service. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ar.mservice.api.settle;

import kd.fi.arapcommon.api.settle.IUnSettleService;

public class ArUnSettleServiceImpl implements IUnSettleService {
}
