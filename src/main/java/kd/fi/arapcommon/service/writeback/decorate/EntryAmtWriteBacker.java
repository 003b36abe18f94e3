/*
 * Both public methods route into writeBack with a direction flag, and move applies each row's
 * share to the open and done fields in opposite directions.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.util.AllocationUtils;

/**
 * 按字段标识反写分录金额：正向时未处理字段(如未锁定金额)减少、已处理字段(如已锁定金额)增加，反向相反。
 * 没有比例字段时按行顺序分摊：正向每行最多取其未处理金额，反向从最后一行起每行最多取其已处理金额(只取与金额同号的行)，
 * 分摊不完的金额不再处理；有比例字段时按各行该字段的比例分摊，尾差计入最后一行。
 */
public class EntryAmtWriteBacker implements IFinEntryWriteBacker {

    private final String entryKey;
    private final String openKey;
    private final String doneKey;
    /**
     * Null selects row-order allocation; otherwise the named row field supplies the allocation
     * weights.
     */
    private final String weightKey;

    public EntryAmtWriteBacker(String entryKey, String openKey, String doneKey, String weightKey) {
        this.entryKey = entryKey;
        this.openKey = openKey;
        this.doneKey = doneKey;
        this.weightKey = weightKey;
    }

    @Override
    public void directWriteBack(DynamicObject bill, BigDecimal amount) {
        writeBack(bill, amount, true);
    }

    @Override
    public void inverseWriteBack(DynamicObject bill, BigDecimal amount) {
        writeBack(bill, amount, false);
    }

    private void writeBack(DynamicObject bill, BigDecimal amount, boolean forward) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        if (weightKey != null) {
            List<BigDecimal> weights = new ArrayList<>(rows.size());
            rows.forEach(row -> weights.add(row.getBigDecimal(weightKey)));
            List<BigDecimal> shares = AllocationUtils.allocate(amount, weights);
            for (int i = 0; i < rows.size(); i++) {
                // Inverse negates each share, so move adds it back to the open field; this path
                // does not compare shares with the rows' open or done amounts.
                move(rows.get(i), forward ? shares.get(i) : shares.get(i).negate());
            }
            return;
        }
        BigDecimal remain = amount;
        for (int n = 0; n < rows.size() && remain.signum() != 0; n++) {
            DynamicObject row = rows.get(forward ? n : rows.size() - 1 - n);
            BigDecimal cap = row.getBigDecimal(forward ? openKey : doneKey);
            // Rows whose cap is zero or of the opposite sign are skipped.
            if (cap.signum() != remain.signum()) {
                continue;
            }
            // Example: forward 100 over open amounts of 60 and 80 gives row one 60 and row two 40,
            // leaving 40 open on row two. Inverse 50 over done amounts of 60 and 40 starts at row
            // two, takes 40 there, then 10 from row one.
            BigDecimal cur = remain.abs().compareTo(cap.abs()) > 0 ? cap : remain;
            move(row, forward ? cur : cur.negate());
            remain = remain.subtract(cur);
        }
    }

    private void move(DynamicObject row, BigDecimal amount) {
        row.set(openKey, row.getBigDecimal(openKey).subtract(amount));
        row.set(doneKey, row.getBigDecimal(doneKey).add(amount));
    }
}
