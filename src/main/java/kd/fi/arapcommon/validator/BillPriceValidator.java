/*
 * Checks the detail rows of several AR and AP bill types. A row that is not a gift must not carry
 * a negative unit price, either the tax-inclusive one or the plain one depending on the bill's
 * flag. On submit, the quantity and each amount field of a row must also share a sign. The bill
 * type name picks, through a set of lookup methods, which entry collection and field names are
 * read; a type a lookup does not list gets an empty name. Errors are added per bill with a 1-based
 * row number.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BillPriceValidator extends AbstractValidator {
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] datas = getDataEntities();
        // The type name comes from the first entity only, so every entity in the batch is read
        // with that type's field names.
        String billName = datas[0].getDataEntity().getDataEntityType().getName();

        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            boolean includetax = false;

            // Only these four types honour isincludetax; ar_revcfmbill, ar_invoice and ap_invoice
            // always check the plain unit price.
            if ("ap_busbill".equals(billName)
                    || "ar_finarbill".equals(billName)
                    || "ar_busbill".equals(billName)
                    || "ap_finapbill".equals(billName)) {
                // A missing flag value counts as false, so such a bill is checked on its plain
                // unit price.
                includetax = bill.get("isincludetax") != null
                        && bill.getBoolean("isincludetax");
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection(this.getBillEntryName(billName));
            for (int i = 0; i < entries.size(); ++i) {
                DynamicObject row = entries.get(i);
                // A missing present flag counts as false. Gift rows skip the price check but still
                // take part in the direction check on submit.
                boolean ispresent = row.get(this.getBillPresentName(billName)) != null
                        && row.getBoolean(this.getBillPresentName(billName));
                if (!ispresent) {
                    if (includetax) {
                        this.checkEntryPrice(row.get(this.getBillPriceTaxName(billName)),
                                ResManager.loadKDString("含税单价", "BillPriceValidator_0", "fi-arapcommon"), i + 1, data);
                    } else {
                        this.checkEntryPrice(row.get(this.getBillPriceName(billName)),
                                ResManager.loadKDString("单价", "BillPriceValidator_1", "fi-arapcommon"), i + 1, data);
                    }
                }
                // 提交时校验数量与各金额的方向是否一致
                if ("submit".equals(operateKey)) {
                    // ar_revcfmbill is left out because the quantity, tax, amount and total
                    // lookups list no field for it.
                    if (!"ar_revcfmbill".equals(billName)) {
                        BigDecimal quantity = row.getBigDecimal(this.getBillQuantityName(billName));
                        BigDecimal tax = row.getBigDecimal(this.getBillTaxName(billName));
                        BigDecimal amount = row.getBigDecimal(this.getBillAmountName(billName));
                        BigDecimal discountAmount = row.getBigDecimal(this.getBillDiscountAmountName(billName));
                        BigDecimal priceTaxTotal = row.getBigDecimal(this.getBillPriceTaxTotalName(billName));

                        // A negative product means opposite signs, while zero on either side
                        // passes. For example, quantity 2 with amount -100 gives -200 and fails,
                        // and quantity -2 with amount -100 gives 200 and passes. Each row adds at
                        // most one direction error.
                        if (quantity.multiply(tax).compareTo(BigDecimal.ZERO) < 0
                                || quantity.multiply(amount).compareTo(BigDecimal.ZERO) < 0
                                || quantity.multiply(discountAmount).compareTo(BigDecimal.ZERO) < 0
                                || quantity.multiply(priceTaxTotal).compareTo(BigDecimal.ZERO) < 0) {
                            // The label for the total field comes from
                            // getPriceTaxTotalLocalString, so the message names the bill's own
                            // total, such as the payable amount on AP bills.
                            this.addErrorMessage(data, String.format(
                                    ResManager.loadKDString("“单据体”第%1$s行，数量、税额、金额、折扣额、%2$s的方向需一致，请修改。",
                                            "BillPriceValidator_3", "fi-arapcommon"), i + 1, this.getPriceTaxTotalLocalString(billName)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty prices are ignored, zero passes, and only values below zero are reported. i is
     * already the 1-based row number passed in by validate.
     */
    private void checkEntryPrice(Object price, String localString, int i, ExtendedDataEntity data) {
        if (!ObjectUtils.isEmpty(price) && ((BigDecimal) price).compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(data, String.format(
                    ResManager.loadKDString("“明细”第%1$s行，%2$s要大于等于0！", "BillPriceValidator_2", "fi-arapcommon"), i, localString));
        }
    }

    /**
     * Used when the bill is not tax-inclusive; ap_finapbill and ap_invoice use price and the other
     * listed types use e_unitprice.
     */
    private String getBillPriceName(String billName) {
        String billPriceName = "";
        if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_busbill".equals(billName)
                || "ar_revcfmbill".equals(billName)
                || "ar_invoice".equals(billName)) {
            billPriceName = "e_unitprice";
        } else if ("ap_finapbill".equals(billName)
                || "ap_invoice".equals(billName)) {
            billPriceName = "price";
        }
        return billPriceName;
    }

    /**
     * Only the four types that honour isincludetax have a tax-inclusive price field here.
     */
    private String getBillPriceTaxName(String billName) {
        String billPriceTaxName = "";
        if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_busbill".equals(billName)) {
            billPriceTaxName = "e_taxunitprice";
        } else if ("ap_finapbill".equals(billName)) {
            billPriceTaxName = "pricetax";
        }
        return billPriceTaxName;
    }

    /**
     * ap_finapbill keeps its rows in detailentry, while the other listed types use entry.
     */
    private String getBillEntryName(String billName) {
        String billEntryName = "";
        if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_busbill".equals(billName)
                || "ar_revcfmbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ap_invoice".equals(billName)) {
            billEntryName = "entry";
        } else if ("ap_finapbill".equals(billName)) {
            billEntryName = "detailentry";
        }
        return billEntryName;
    }

    /**
     * Names the gift-row flag; ap_finapbill and ap_invoice drop the e_ prefix.
     */
    private String getBillPresentName(String billName) {
        String billPresentName = "";
        if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_busbill".equals(billName)
                || "ar_revcfmbill".equals(billName)
                || "ar_invoice".equals(billName)) {
            billPresentName = "e_ispresent";
        } else if ("ap_finapbill".equals(billName)
                || "ap_invoice".equals(billName)) {
            billPresentName = "ispresent";
        }
        return billPresentName;
    }

    /**
     * AP types read e_pricetaxtotal and AR types read e_recamount as the total used in the
     * direction check.
     */
    private String getBillPriceTaxTotalName(String billName) {
        String priceTaxTotal = "";
        if ("ap_finapbill".equals(billName)
                || "ap_busbill".equals(billName)
                || "ap_invoice".equals(billName)) {
            priceTaxTotal = "e_pricetaxtotal";
        } else if ("ar_finarbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName)) {
            priceTaxTotal = "e_recamount";
        }
        return priceTaxTotal;
    }

    /**
     * Every type that takes the direction check uses e_amount for the amount.
     */
    private String getBillAmountName(String billName) {
        String amount = "";
        if ("ap_finapbill".equals(billName)
                || "ap_busbill".equals(billName)
                || "ap_invoice".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName)) {
            amount = "e_amount";
        }
        return amount;
    }

    /**
     * The discount field name differs between ap_finapbill, ap_invoice and the other listed types.
     */
    private String getBillDiscountAmountName(String billName) {
        String discountAmount = "";
        if ("ap_finapbill".equals(billName)) {
            discountAmount = "discountamount";
        } else if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName)) {
            discountAmount = "e_discountamount";
        } else if ("ap_invoice".equals(billName)) {
            discountAmount = "discountamt";
        }
        return discountAmount;
    }

    private String getBillTaxName(String billName) {
        String tax = "";
        if ("ap_finapbill".equals(billName)
                || "ap_busbill".equals(billName)
                || "ap_invoice".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName)) {
            // 无论是应付单还是应收单，这个字段就叫税额
            tax = "e_tax";
        }
        return tax;
    }

    /**
     * Only ap_finapbill and ap_invoice use quantity without the e_ prefix.
     */
    private String getBillQuantityName(String billName) {
        String quantity = "";
        if ("ap_finapbill".equals(billName)
                || "ap_invoice".equals(billName)) {
            quantity = "quantity";
        } else if ("ap_busbill".equals(billName)
                || "ar_finarbill".equals(billName)
                || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName)) {
            quantity = "e_quantity";
        }
        return quantity;
    }

    /**
     * Supplies the label inserted into the direction error; AP bills get the payable amount, the
     * invoices get the tax-inclusive total and AR bills get the receivable amount.
     */
    private String getPriceTaxTotalLocalString(String billName) {
        String priceTaxTotalKey = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应付金额", "BillPriceValidator_5", "fi-arapcommon");
        } else if ("ap_invoice".equals(billName) || "ar_invoice".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("价税合计", "BillPriceValidator_6", "fi-arapcommon");
        } else if ("ar_finarbill".equals(billName) || "ar_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应收金额", "BillPriceValidator_7", "fi-arapcommon");
        }
        return priceTaxTotalKey;
    }

}
