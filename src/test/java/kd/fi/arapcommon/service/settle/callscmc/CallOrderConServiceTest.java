/*
 * Tests the invokers that write settled amounts back to purchase orders, sales orders and purchase
 * contracts for five pairings of main and assistant bills. Each test saves bills whose rows point
 * at a core bill and adds settle records of one main row against one assistant row to the records
 * list. It then calls invoke, which passes a fresh scheme and CallSCMCParam to initParam before
 * handing over the records and the bills as settle write-back leaves them. setUp seeds each core
 * entity with bills 500 and 510, whose single billentry rows are 501 and 511. The assertions read
 * those rows' settledamt.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.fi.arapcommon.service.settle.callscmc.impl.ApSelfCallOrderConServiceImpl;
import kd.fi.arapcommon.service.settle.callscmc.impl.ArPayCallOrderConServiceImpl;
import kd.fi.arapcommon.service.settle.callscmc.impl.ArRecCallOrderConServiceImpl;
import kd.fi.arapcommon.service.settle.callscmc.impl.ArSelfCallOrderConServiceImpl;
import kd.fi.arapcommon.service.settle.callscmc.impl.PayRecCallOrderConServiceImpl;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class CallOrderConServiceTest {

    /**
     * Records pile up across a test's invoke calls; JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<SettleRecordVO> records = new ArrayList<>();

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        // Cleared before and after each test, because system properties are shared across the JVM
        // and one test sets this one.
        System.clearProperty("isCancelWriteBackPurAndCon");
        // Currency 1 with amount precision 2 is referenced by the main bills of the
        // receivable-against-payment, receivable-against-receipt and payment-against-receipt
        // tests.
        DynamicObject currency = bill("bd_currency", 1);
        currency.set("amtprecision", 2);
        save(currency);
        for (String entity : new String[] {"pur_order", "sal_order", "pur_contract"}) {
            for (long id : new long[] {500, 510}) {
                // Each row id is the bill id plus one, matching the corebillentryid values 501 and
                // 511 used by the tests.
                save(row(bill(entity, id), "billentry", id + 1));
            }
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("isCancelWriteBackPurAndCon");
    }

    /**
     * keyValues alternates head field names and values; an odd count throws on the missing value.
     */
    private static DynamicObject bill(String entity, long id, Object... keyValues) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            bill.set((String) keyValues[i], keyValues[i + 1]);
        }
        return bill;
    }

    /** The bill with one entry row of the given id and fields. */
    private static DynamicObject row(DynamicObject bill, String entry, long rowId, Object... keyValues) {
        // Returns the bill, not the row, so a call can be nested straight into save or into
        // another bill's field.
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set("id", rowId);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return bill;
    }

    private static void save(DynamicObject... bills) {
        SaveServiceHelper.save(bills);
    }

    /** The stored bill with the row's settled amount changed, as the settle write-back leaves it. */
    private static DynamicObject after(String entity, long id, String entry, String field, String amount) {
        // The change stays in memory only, so the stored bill keeps its earlier amount until a
        // test saves it.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        bill.getDynamicObjectCollection(entry).get(0).set(field, new BigDecimal(amount));
        return bill;
    }

    private void record(String mainEntity, long mainId, long mainEntryId, String asstEntity, long asstId,
            long asstEntryId, String amount) {
        SettleRecordVO record = new SettleRecordVO();
        record.setBillEntity(mainEntity);
        record.setMainBillId(mainId);
        record.setMainBillEntryId(mainEntryId);
        SettleRecordEntryVO entry = new SettleRecordEntryVO();
        entry.setBillEntity(asstEntity);
        entry.setBillId(asstId);
        entry.setBillEntryId(asstEntryId);
        entry.setSettleAmt(new BigDecimal(amount));
        record.getEntrys().add(entry);
        records.add(record);
    }

    /**
     * initParam must come before invoke. settleEntryParam and settle are the only scheme settings,
     * and isMain goes on the param.
     */
    private void invoke(ICallOrderConInvoker service, int settleEntryParam, boolean settle, boolean isMain,
            DynamicObject... afterBills) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettleEntryParam(settleEntryParam);
        scheme.setSettle(settle);
        CallSCMCParam param = new CallSCMCParam();
        param.setScheme(scheme);
        param.setMain(isMain);
        service.initParam(param);
        service.invoke(records, afterBills);
    }

    private static BigDecimal settled(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("settledamt");
    }

    private static void assertSettled(String expected, String entity, long id) {
        // compareTo ignores scale, so "60" matches a stored 60.00.
        assertEquals(0, new BigDecimal(expected).compareTo(settled(entity, id)));
    }

    /** Payable against payable: a main bill whose assistant payable comes from a core bill is left out. */
    @Test
    public void apSelfWritesBackOrdersOfLegalBills() {
        // Main bill 1 points its row at pur_order 500, and main bill 3 points its row at pur_order
        // 510.
        save(row(bill("ap_finapbill", 1, "asstacttype", "bd_supplier", "asstact", 7L), "detailentry", 11,
                "corebilltype", "pur_order", "corebillid", 500L, "corebillentryid", 501L));
        save(row(bill("ap_finapbill", 3), "detailentry", 31, "corebilltype", "pur_order", "corebillid", 510L,
                "corebillentryid", 511L));
        // Assistant 4's row carries corebillid 999, so it comes from a core bill. The 3-against-4
        // record is left out: order 510 stays 0 while order 500 takes 60.
        save(row(bill("ap_finapbill", 2), "detailentry", 21), row(bill("ap_finapbill", 4), "detailentry", 41,
                "corebillid", 999L));
        record("ap_finapbill", 1, 11, "ap_finapbill", 2, 21, "-60");
        record("ap_finapbill", 3, 31, "ap_finapbill", 4, 41, "-40");
        invoke(new ApSelfCallOrderConServiceImpl(), 1, true, true,
                after("ap_finapbill", 1, "detailentry", "settledamt", "60"),
                after("ap_finapbill", 3, "detailentry", "settledamt", "40"));
        assertSettled("60", "pur_order", 500);
        assertSettled("0", "pur_order", 510);
    }

    /** Receivable against receivable: internal customers are left out; an unsettle takes the amount off. */
    @Test
    public void arSelfSkipsInternalUnitsAndReverses() {
        // Customer 8 has an internal_company and customer 9 does not. So bill 1's order 510 is
        // skipped, and bill 3's order 500 takes 30.
        save(bill("bd_customer", 8, "internal_company", 99L), bill("bd_customer", 9));
        save(row(bill("ar_finarbill", 1, "asstacttype", "bd_customer", "asstact", 8L), "entry", 11,
                "corebilltype", "sal_order", "corebillid", 510L, "corebillentryid", 511L));
        save(row(bill("ar_finarbill", 3, "asstacttype", "bd_customer", "asstact", 9L), "entry", 31,
                "corebilltype", "sal_order", "corebillid", 500L, "corebillentryid", 501L));
        save(row(bill("ar_finarbill", 2), "entry", 21));
        record("ar_finarbill", 1, 11, "ar_finarbill", 2, 21, "-70");
        record("ar_finarbill", 3, 31, "ar_finarbill", 2, 21, "-30");
        DynamicObject settled = after("ar_finarbill", 3, "entry", "e_settledamt", "30");
        invoke(new ArSelfCallOrderConServiceImpl(), 2, true, false,
                after("ar_finarbill", 1, "entry", "e_settledamt", "70"), settled);
        assertSettled("30", "sal_order", 500);
        assertSettled("0", "sal_order", 510);

        // Saving bill 3 at 30 makes the stored copy the settled state; the unsettle call with 0
        // then brings order 500 back to 0.
        save(settled);
        invoke(new ArSelfCallOrderConServiceImpl(), 2, false, false,
                after("ar_finarbill", 3, "entry", "e_settledamt", "0"));
        assertSettled("0", "sal_order", 500);
    }

    /** Receivable against payment: only the main business org writes back, and not for transfer bills. */
    @Test
    public void arPayWritesBackForMainOrgOnly() {
        save(row(bill("ar_finarbill", 1, "currency", bill("bd_currency", 1)), "entry", 11, "corebilltype",
                "sal_order", "corebillid", 500L, "corebillentryid", 501L));
        // Bill 3 is marked istransfer; the payment bill's own pur_order 500 is never written and
        // stays 0.
        save(row(bill("ar_finarbill", 3, "istransfer", true), "entry", 31, "corebilltype", "sal_order",
                "corebillid", 510L, "corebillentryid", 511L));
        save(row(bill("cas_paybill", 20, "paymenttype", bill("cas_paymenttype", 1, "biztype", "201")), "entry",
                201, "e_corebilltype", "pur_order", "e_corebillid", 500L));
        record("ar_finarbill", 1, 11, "cas_paybill", 20, 201, "100");
        DynamicObject after = after("ar_finarbill", 1, "entry", "e_settledamt", "100");
        // With isMain false nothing is written; the same record with isMain true puts 100 on sales
        // order 500.
        invoke(new ArPayCallOrderConServiceImpl(), 1, true, false, after);
        assertSettled("0", "sal_order", 500);
        invoke(new ArPayCallOrderConServiceImpl(), 1, true, true, after,
                after("ar_finarbill", 3, "entry", "e_settledamt", "50"));
        assertSettled("100", "sal_order", 500);
        assertSettled("0", "sal_order", 510);
        assertSettled("0", "pur_order", 500);
    }

    /** Receivable against two kinds of receipt, by whole bill: the two receipt dimensions add up to the change. */
    @Test
    public void arRecSplitsByReceiptDimension() {
        save(row(bill("ar_finarbill", 1, "currency", bill("bd_currency", 1)), "entry", 11, "corebilltype",
                "sal_order", "corebillid", 500L, "corebillentryid", 501L));
        // The cas_recbill row has receipt business type 101, and the whole ar_receivedbill (entry
        // id 0) has type 102. Their 30 and 60 add up to the 90 written to order 500.
        save(row(bill("cas_recbill", 30, "receivingtype", bill("cas_receivingtype", 1, "biztype", "101")),
                "entry", 301));
        save(bill("ar_receivedbill", 40, "rectype", bill("ar_rectype", 1, "biztype", "102")));
        record("ar_finarbill", 1, 11, "cas_recbill", 30, 301, "30");
        record("ar_finarbill", 1, 11, "ar_receivedbill", 40, 0, "60");
        invoke(new ArRecCallOrderConServiceImpl(), 2, true, true,
                after("ar_finarbill", 1, "entry", "e_settledamt", "90"));
        assertSettled("90", "sal_order", 500);
    }

    /** Payment against receipt: the contract takes the amount negated; the cancel setting stops it. */
    @Test
    public void payRecWritesNegatedAmountToContract() {
        // The payment row points at purchase contract 500 through the con fields, not the core
        // bill fields.
        save(row(bill("cas_paybill", 1, "currency", bill("bd_currency", 1), "payee", 7L), "entry", 11,
                "conbilltype", "pur_contract", "conbillid", 500L, "conbillentryid", 501L));
        save(bill("cas_recbill", 30, "receivingtype", bill("cas_receivingtype", 1, "biztype", "101")));
        record("cas_paybill", 1, 11, "cas_recbill", 30, 0, "50");
        DynamicObject after = after("cas_paybill", 1, "entry", "e_settledamt", "50");
        invoke(new PayRecCallOrderConServiceImpl(), 1, true, true, after);
        // The contract takes the 50 negated, as -50.
        assertSettled("-50", "pur_contract", 500);
        // With isCancelWriteBackPurAndCon true, the repeated call writes nothing, so the contract
        // stays at -50 instead of reaching -100.
        System.setProperty("isCancelWriteBackPurAndCon", "true");
        invoke(new PayRecCallOrderConServiceImpl(), 1, true, true, after);
        assertSettled("-50", "pur_contract", 500);
    }
}
