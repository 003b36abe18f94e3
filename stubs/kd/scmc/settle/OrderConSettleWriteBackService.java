// Stand-in for the supply-chain module's write-back of settled amounts to purchase and sales orders
// and contracts (made for this stand-in, not that module's API). Each parameter names an order
// (coreBill*) and/or a contract (conBill*) and a signed amount, the change of the settled amount:
// the amount is added to "settledamt" on the named row (on the head when the row id is 0) of the
// stored bill (nothing when the bill or row is not there), so the negative amounts of an unsettle
// take it off again. Each side handles only its own bills: purchase "pur_order"/"pur_contract",
// sales "sal_order"/"sal_contract".
package kd.scmc.settle;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderConSettleWriteBackService {

    private static final String SETTLED_AMT = "settledamt";
    private static final Set<String> PURCHASE_BILLS = Set.of("pur_order", "pur_contract");
    private static final Set<String> SALES_BILLS = Set.of("sal_order", "sal_contract");

    public static void writeBackPurchase(List<Map<String, Object>> params) {
        writeBack(params, PURCHASE_BILLS);
    }

    public static void writeBackSales(List<Map<String, Object>> params) {
        writeBack(params, SALES_BILLS);
    }

    private static void writeBack(List<Map<String, Object>> params, Set<String> entities) {
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            BigDecimal amount = (BigDecimal) param.get("amount");
            for (String prefix : new String[] {"coreBill", "conBill"}) {
                Object entity = param.get(prefix + "Entity");
                long billId = param.get(prefix + "Id") == null ? 0L : (Long) param.get(prefix + "Id");
                if (entity == null || !entities.contains(entity) || billId == 0L) {
                    continue;
                }
                DynamicObject bill = bills.computeIfAbsent(entity + "/" + billId,
                        k -> BusinessDataServiceHelper.loadSingle(billId, (String) entity));
                DynamicObject target = bill == null ? null : findRow(bill, (Long) param.get(prefix + "EntryId"));
                if (target != null) {
                    target.set(SETTLED_AMT, target.getBigDecimal(SETTLED_AMT).add(amount));
                }
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }

    /** The row of the id in any entry of the bill; the bill itself for no row id; null when not found. */
    private static DynamicObject findRow(DynamicObject bill, Long rowId) {
        if (rowId == null || rowId == 0L) {
            return bill;
        }
        for (String key : bill.getPropertyNames()) {
            if (bill.get(key) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) bill.get(key)) {
                    if (row.getLong("id") == rowId) {
                        return row;
                    }
                }
            }
        }
        return null;
    }
}
