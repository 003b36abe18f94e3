/*
 * Fills in missing book dates on payable or receivable bills.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 记账日期
 */
public class BookDateHelper {

    /**
     * 未填记账日期的单据取业务日期(无业务日期取当天)，早于组织应收(isAr)/应付初始化启用日期时取启用日期
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            // An existing book date is kept as it is, even if it is earlier than the start date.
            if (bill.getDate("bookdate") != null) {
                continue;
            }
            Date bookDate = bill.getDate("bizdate");
            if (bookDate == null) {
                bookDate = new Date();
            }
            // One init query runs for each bill that lacks a book date. If there is no init record
            // or no start date, the biz date is left unchanged.
            DynamicObject init = QueryServiceHelper.queryOne(isAr ? "ar_init" : "ap_init", "startdate",
                    new QFilter[] {new QFilter("org", "=", bill.getLong("org.id"))});
            Date startDate = init == null ? null : init.getDate("startdate");
            // Only a date strictly before the start date is moved up to it.
            if (startDate != null && bookDate.before(startDate)) {
                bookDate = startDate;
            }
            bill.set("bookdate", bookDate);
        }
    }
}
