package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 按字段名把金额分摊到一个分录集合：正向从前往后把各行"未处理金额"转入"已处理金额"(如未结算->已结算、
 * 未锁定->已锁定)，反向从后往前转回；每行最多转其现有金额，符号与待分摊金额相反的行跳过
 */
public class FinEntryAmtWriteBacker implements IFinEntryWriteBacker {

    private final String entryKey;
    private final String todoField;
    private final String doneField;

    public FinEntryAmtWriteBacker(String entryKey, String todoField, String doneField) {
        this.entryKey = entryKey;
        this.todoField = todoField;
        this.doneField = doneField;
    }

    @Override
    public void directWriteBack(DynamicObject bill, BigDecimal amount) {
        move(bill, amount, todoField, doneField, false);
    }

    @Override
    public void inverseWriteBack(DynamicObject bill, BigDecimal amount) {
        move(bill, amount, doneField, todoField, true);
    }

    private void move(DynamicObject bill, BigDecimal amount, String from, String to, boolean backward) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        BigDecimal remain = amount;
        for (int i = 0; i < rows.size() && remain.signum() != 0; i++) {
            DynamicObject row = rows.get(backward ? rows.size() - 1 - i : i);
            BigDecimal available = row.getBigDecimal(from);
            if (available.signum() != remain.signum()) {
                continue;
            }
            BigDecimal take = remain.signum() > 0 ? available.min(remain) : available.max(remain);
            row.set(from, available.subtract(take));
            row.set(to, row.getBigDecimal(to).add(take));
            remain = remain.subtract(take);
        }
    }
}
