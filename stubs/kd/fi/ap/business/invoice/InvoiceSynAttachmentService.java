// Stand-in for the payable module's service that synchronizes invoice attachments. Nothing in the module calls a member of it; the factory only creates it by name.
package kd.fi.ap.business.invoice;

public class InvoiceSynAttachmentService {
}
