// Stand-in for the payable module's service that updates settle dates. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.IUpdateSettleDateService;

public class ApUpdateSettleDateServiceImpl implements IUpdateSettleDateService {
}
