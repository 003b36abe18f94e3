/*
 * Builds a purchase order for tests with two material rows of quantity 1 whose price-tax totals
 * are 60 and 40, then saves, submits and audits it through BillPushTestHelper. An order with the
 * same bill number is deleted first. The head amount, tax and total are the sums of what the row
 * loop computed, so head and rows agree.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.unittest.framework.helper.BillPushTestHelper;

/**
 * 已审核的采购订单：两行物料各1个，价税合计60和40
 */
public class PurOrderBillTestDataProvider {

    /**
     * Rate used to split tax out of a row's price-tax total: amount = total / 1.13.
     */
    private static final BigDecimal TAX_RATE = new BigDecimal("0.13");

    public static DynamicObject createPurOrderBill(String billno, boolean isFx, boolean includeTax, boolean hasTax) {
        // Same as the five-argument form with isInStock false, so the rows get no warehouse.
        return createPurOrderBill(billno, isFx, includeTax, hasTax, false);
    }

    /**
     * 同编号的订单先删除再新建
     *
     * @param isFx       币别为USD(否则CNY)
     * @param includeTax 单价含税
     * @param hasTax     价税合计含13%的税(否则税额为0)
     * @param isInStock  分录带仓库，供下推采购入库
     */
    public static DynamicObject createPurOrderBill(String billno, boolean isFx, boolean includeTax, boolean hasTax,
            boolean isInStock) {
        // Deleting by bill number first lets a test call this again with the same number without a
        // duplicate order.
        DeleteServiceHelper.delete("pm_purorderbill", new QFilter("billno", "=", billno).toArray());
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("pm_purorderbill"));
        order.set("billno", billno);
        order.set("org", BaseDataTestProvider.getDetailInitOrg());
        order.set("supplier", BaseDataTestProvider.getSupplier());
        order.set("currency", BaseDataTestProvider.getCurrency(isFx ? "USD" : "CNY"));
        order.set("bizdate", new Date());
        order.set("isincludetax", includeTax);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (int rowTotal : new int[] {60, 40}) {
            BigDecimal priceTaxTotal = BigDecimal.valueOf(rowTotal);
            // With hasTax, 60 / 1.13 rounds to 53.10 (tax 6.90) and 40 / 1.13 to 35.40 (tax 4.60),
            // so the head gets amount 88.50, tax 11.50 and total 100; without it, amount equals
            // the total and tax is 0.
            BigDecimal rowAmount = hasTax ? priceTaxTotal.divide(BigDecimal.ONE.add(TAX_RATE), 2, RoundingMode.HALF_UP)
                    : priceTaxTotal;
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            row.set("material", BaseDataTestProvider.getMaterial());
            row.set("measureunit", BaseDataTestProvider.getUnit());
            row.set("quantity", BigDecimal.ONE);
            row.set("e_amount", rowAmount);
            row.set("e_tax", priceTaxTotal.subtract(rowAmount));
            row.set("e_pricetaxtotal", priceTaxTotal);
            if (isInStock) {
                row.set("warehouse", BaseDataTestProvider.getWarehouse());
            }
            amount = amount.add(rowAmount);
            total = total.add(priceTaxTotal);
        }
        order.set("amount", amount);
        // Head tax is total minus amount rather than a fresh division, so it matches the sum of
        // the row taxes with no extra rounding difference.
        order.set("tax", total.subtract(amount));
        order.set("pricetaxtotal", total);
        // The returned object is the one that went through save, submit and audit.
        BillPushTestHelper.saveSubmitAudit("pm_purorderbill", new DynamicObject[] {order});
        return order;
    }
}
