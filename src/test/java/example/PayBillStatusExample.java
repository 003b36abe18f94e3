package example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.validator.PayBillStatusValidator;

/**
 * README example: does the platform's part for the unaudit check of payables. It saves payables
 * and the payment bills pushed from them (with their links) in the stand-in store, runs the
 * validator as the platform does before "unaudit", and prints each payable's result.
 */
public class PayBillStatusExample {

    public static void main(String[] args) {
        // org 1 has the AP parameter ap_017 (auto-push payment bills for cash purchases) on, org 2 not
        AppParameterServiceHelper.setParameter("ap", 1L, "ap_017", true);
        DynamicObject[] payables = {
            payable("AP-001", 1L, "A"), // its payment bill is a saved draft pushed automatically
            payable("AP-002", 2L, "A"), // the same, but org 2 does not push automatically
            payable("AP-003", 1L, "C"), // its payment bill is audited
            payable("AP-004", 1L, null) // no payment bill
        };

        ExtendedDataEntity[] bills = new ExtendedDataEntity[payables.length];
        for (int i = 0; i < payables.length; i++) {
            bills[i] = new ExtendedDataEntity(payables[i]);
        }
        PayBillStatusValidator validator = new PayBillStatusValidator();
        validator.initialize(bills, "ap_finapbill", "unaudit");
        validator.validate();
        for (ExtendedDataEntity bill : bills) {
            List<String> errors = validator.getErrorMessages().get(bill);
            System.out.println(bill.getBillNo() + ": " + (errors == null ? "unaudit allowed" : "refused, " + errors));
        }
    }

    private static DynamicObject payable(String billNo, long orgId, String payBillStatus) {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", orgId);
        DynamicObject bill = newBill("ap_finapbill");
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("purmode", "CASH");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        if (payBillStatus != null) {
            DynamicObject payBill = newBill("cas_paybill");
            payBill.set("billstatus", payBillStatus);
            SaveServiceHelper.save(new DynamicObject[] {payBill});
            BotpLinkServiceHelper.addLink("ap_finapbill", bill.getLong("id"), 0, "cas_paybill", payBill.getLong("id"), 0);
        }
        return bill;
    }

    private static DynamicObject newBill(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
