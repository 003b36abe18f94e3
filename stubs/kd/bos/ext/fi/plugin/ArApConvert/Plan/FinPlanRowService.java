// Stand-in for the platform's payment-plan row service of payables and receivables: the plan rows
// of a bill from its payment terms. The terms (paycond, e.g. a stored bd_paycondition) hold rows of
// a share in percent (ratio) due a number of days (days) after the terms date; each row gets its share
// of the bill total (pricetaxtotal, or recamount for ar_ bills), the last row the rest. Without
// terms the whole total is one row due on the bill's due date (else the terms date).
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinPlanRowService {

    /** The terms (start) date: the bill's terms date, else its business date, else today. */
    public Date getTermsDate(DynamicObject bill) {
        Date date = bill.getDate("termsdate");
        if (date == null) {
            date = bill.getDate("bizdate");
        }
        return date == null ? new Date() : date;
    }

    public List<PlanRow> calculatePlanRows(DynamicObject bill) {
        return calculatePlanRows(bill, getTermsDate(bill));
    }

    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        boolean isAr = bill.getDataEntityType().getName().startsWith("ar_");
        BigDecimal total = bill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
        List<PlanRow> rows = new ArrayList<>();
        DynamicObject cond = bill.getDynamicObject("paycond");
        if (cond != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(cond.getPkValue(), cond.getDataEntityType().getName());
            DynamicObjectCollection terms = (stored == null ? cond : stored).getDynamicObjectCollection("entry");
            BigDecimal rest = total;
            for (int i = 0; i < terms.size(); i++) {
                DynamicObject term = terms.get(i);
                BigDecimal amt = i == terms.size() - 1 ? rest
                        : total.multiply(term.getBigDecimal("ratio")).divide(BigDecimal.valueOf(100));
                rest = rest.subtract(amt);
                Calendar due = Calendar.getInstance();
                due.setTime(termsDate);
                due.add(Calendar.DAY_OF_MONTH, term.getInt("days"));
                rows.add(new PlanRow(due.getTime(), amt));
            }
        }
        if (rows.isEmpty()) {
            Date due = bill.getDate("duedate");
            rows.add(new PlanRow(due == null ? termsDate : due, total));
        }
        return rows;
    }
}
