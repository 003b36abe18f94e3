// Stand-in for the payable module's collection of invoices by finance payable. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.business.invoice.collect;

public class FinApCollectInvServiceImpl {
}
