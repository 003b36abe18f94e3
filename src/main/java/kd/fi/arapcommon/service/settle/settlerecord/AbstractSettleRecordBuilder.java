/*
 * Template for turning main and auxiliary entry lists into settlement records: build guards
 * against empty input, delegates to doBuild and fills in the default settle type. Subclasses
 * choose the matching and call buildSettleRecord, which uses up the unsettled amounts held on the
 * BillSettleVO objects. Those objects therefore carry state across main entries, and the order of
 * mainList changes the outcome.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算记录构造模板：build校验入参后交给子类doBuild，并提供主辅方信息的填充与顺序结算
 */
public abstract class AbstractSettleRecordBuilder implements ISettleRecordBuilder {

    /**
     * Set by initParam; build and the fill helpers read these fields, so initParam must run first.
     */
    protected SettleSchemeVO scheme;
    protected String settleType;

    @Override
    public void initParam(SettleRecordBuildParam param) {
        this.scheme = param.getScheme();
        this.settleType = param.getSettleType();
    }

    @Override
    public List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        // 任一方没有分录时没有可结算的记录
        if (mainList == null || mainList.isEmpty() || asstList == null || asstList.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<SettleRecordVO> records = doBuild(mainList, asstList);
        for (SettleRecordVO record : records) {
            // Keeps any type a subclass already set and only fills in blanks.
            if (record.getSettleType() == null) {
                record.setSettleType(settleType);
            }
        }
        return records;
    }

    protected abstract List<SettleRecordVO> doBuild(List<BillSettleVO> mainList, List<BillSettleVO> asstList);

    /**
     * 主方单据分录信息写入结算记录，本位币结算金额按主方的报价方式与汇率折算
     */
    protected void fillSettleRecord(SettleRecordVO record, BillSettleVO main) {
        record.setMainBillId(main.getId());
        record.setMainBillEntryId(main.getEntryId());
        record.setBillEntity(main.getBillEntity());
        record.setSettleEntry(scheme.getSettleEntryParam());
        record.setLocalTotalSettleamt(toLocalAmt(main, record.getTotalSettleAmt()));
    }

    /**
     * 辅方单据分录信息写入结算记录分录，本位币结算金额按辅方的报价方式与汇率折算
     */
    protected void fillSettleRecordEntry(SettleRecordEntryVO entry, BillSettleVO asst) {
        entry.setBillId(asst.getId());
        entry.setBillEntryId(asst.getEntryId());
        entry.setBillEntity(asst.getBillEntity());
        entry.setLocalSettleAmt(toLocalAmt(asst, entry.getSettleAmt()));
    }

    /**
     * 主方分录依次与匹配到的辅方分录结算：每次取双方待结算金额绝对值的较小者(各带本方符号)，
     * 并从双方待结算金额中扣减，主方结清后不再结算后面的辅方分录
     */
    protected SettleRecordVO buildSettleRecord(BillSettleVO main, List<BillSettleVO> matchedAssts) {
        SettleRecordVO record = new SettleRecordVO();
        BigDecimal total = BigDecimal.ZERO;
        for (BillSettleVO asst : matchedAssts) {
            BigDecimal mainRemain = main.getEntryUnSettleAmt();
            BigDecimal asstRemain = asst.getEntryUnSettleAmt();
            // Example: main 100 against auxiliaries 30 and 80 settles 30, then 70, which leaves
            // main at 0, the second auxiliary at 10 and the total at 100. With main -50 and an
            // auxiliary of 20, amt is 20, main moves to -30 and the auxiliary to 0.
            BigDecimal amt = mainRemain.abs().min(asstRemain.abs());
            // A zero amount means one side is already settled: a settled main stops the loop and a
            // settled auxiliary is skipped. A main already at zero yields a record with no entries
            // and a total of 0.
            if (amt.signum() == 0) {
                if (mainRemain.signum() == 0) {
                    break;
                }
                continue;
            }
            BigDecimal mainAmt = mainRemain.signum() < 0 ? amt.negate() : amt;
            BigDecimal asstAmt = asstRemain.signum() < 0 ? amt.negate() : amt;
            main.setEntryUnSettleAmt(mainRemain.subtract(mainAmt));
            asst.setEntryUnSettleAmt(asstRemain.subtract(asstAmt));
            total = total.add(mainAmt);

            SettleRecordEntryVO entry = new SettleRecordEntryVO();
            entry.setSettleAmt(asstAmt);
            fillSettleRecordEntry(entry, asst);
            record.getEntrys().add(entry);
        }
        record.setTotalSettleAmt(total);
        // Must follow setTotalSettleAmt, because the local total is converted from it; in the same
        // way, entry amounts are set before fillSettleRecordEntry.
        fillSettleRecord(record, main);
        return record;
    }

    /**
     * 结算金额折本位币：按单据的报价方式、汇率和本位币精度
     */
    protected static BigDecimal toLocalAmt(BillSettleVO vo, BigDecimal amt) {
        return FXPriceLocalCalculator.toLocal(amt, vo.getExchangeRate(), vo.getBasePrecision(), vo.getQuotation());
    }
}
