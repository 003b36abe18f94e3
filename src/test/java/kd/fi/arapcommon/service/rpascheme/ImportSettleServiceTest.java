/*
 * Runs the payable import settlement through AbstractImportSettleService, using a subclass whose
 * settle-service lookup returns null. Each test resets the shared TestData store and saves one org
 * and one currency. It then saves payable bills with an unlocked amount on a detailentry row,
 * payment bills with an unsettled amount on an entry row, and ap_importsettle records that each
 * pair one payable with one payment. The tests check execute's "excessErr" result, the stored
 * ap_settlerecord rows and each record's settleresult, then lock and release the "settle" control
 * on a bill to show execute let go of it.
 */
package kd.fi.arapcommon.service.rpascheme;

import static kd.fi.arapcommon.TestData.obj;
import static kd.fi.arapcommon.TestData.reset;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.vo.ImportSettleParam;

public class ImportSettleServiceTest {

    /** The payable module's import settlement, as it subclasses the base: no logic of its own. */
    static class ApImportSettleService extends AbstractImportSettleService {
        @Override
        protected AbstractSettleTemplate getSettleService(String serviceName) {
            // No settle service is given for any name; the rollback test expects a record whose
            // relation is "unknown" to end the run with a message mentioning null.
            return null;
        }
    }

    private DynamicObject org;
    private DynamicObject cny;

    /**
     * Saves a bill with one row in entryKey whose amountKey field holds the parsed amount, so
     * "100" puts 100 on unlockamt or e_unsettledamt.
     */
    static DynamicObject bill(String entity, String entryKey, String amountKey, String amount) {
        DynamicObject bill = obj(entity);
        row(bill, entryKey, amountKey, new BigDecimal(amount));
        return save(bill);
    }

    /**
     * Both the header total and the single cas_paybill entry carry the same amount; org and cny
     * come from setUp, so this must run after it.
     */
    DynamicObject record(DynamicObject payable, DynamicObject payBill, String amount, String relation) {
        DynamicObject record = obj("ap_importsettle", "org", org, "maincurrency", cny, "settlerelation", relation,
                "billentity", "ap_finapbill", "mainbillid", payable.getPkValue(), "totalsettleamt", new BigDecimal(amount));
        row(record, "entry", "e_billentity", "cas_paybill", "billid", payBill.getPkValue(), "currency", cny,
                "settleamt", new BigDecimal(amount));
        return save(record);
    }

    @Before
    public void setUp() {
        // Clearing the store first matters because the tests count every stored ap_settlerecord
        // row, and rows left by another test would break those counts.
        reset();
        org = save("bos_org", "number", "O1");
        cny = save("bd_currency", "number", "CNY");
    }

    @Test
    public void settlesGoodRecordsAndMarksOverSettledOnes() {
        DynamicObject payable1 = bill("ap_finapbill", "detailentry", "unlockamt", "100");
        DynamicObject payable2 = bill("ap_finapbill", "detailentry", "unlockamt", "50");
        DynamicObject pay1 = bill("cas_paybill", "entry", "e_unsettledamt", "100");
        DynamicObject pay2 = bill("cas_paybill", "entry", "e_unsettledamt", "80");
        // 60 fits within both payable1's unlocked 100 and pay1's unsettled 100, so this record is
        // expected to settle.
        DynamicObject good = record(payable1, pay1, "60", "appaysettle");
        // 70 exceeds payable2's unlocked 50, though it fits within pay2's 80, so this record is
        // expected to be reported as over-settled.
        DynamicObject excess = record(payable2, pay2, "70", "appaysettle");

        Map<String, Object> result = new ApImportSettleService().execute(new DynamicObject[] {good, excess},
                new ImportSettleParam());

        assertEquals(Collections.singletonList(excess.getLong("id")), result.get("excessErr"));
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "", null);
        // Only the good record produces a settle record; the excess one writes none.
        assertEquals(1, settleRecords.length);
        assertEquals(payable1.getLong("id"), settleRecords[0].getLong("mainbillid"));
        assertEquals(0, new BigDecimal("60").compareTo(settleRecords[0].getBigDecimal("totalsettleamt")));
        assertEquals(pay1.getLong("id"), settleRecords[0].getDynamicObjectCollection("entry").get(0).getLong("billid"));
        // settleresult becomes "1" on the settled record and "2" on the over-settled one.
        assertEquals("1", QueryServiceHelper.queryOne("ap_importsettle", "settleresult",
                new QFilter("id", "=", good.getPkValue()).toArray()).getString("settleresult"));
        assertEquals("2", QueryServiceHelper.queryOne("ap_importsettle", "settleresult",
                new QFilter("id", "=", excess.getPkValue()).toArray()).getString("settleresult"));
        // the settlement mutex is released: the bills can be locked again
        ConcurrencyCtrlUtil.addCtrl("ap_finapbill", "settle", Collections.singleton(payable1.getLong("id"))).releaseCtrl();
    }

    @Test
    public void failedSettlementRollsBackAndReleasesTheMutex() {
        DynamicObject payable = bill("ap_finapbill", "detailentry", "unlockamt", "100");
        DynamicObject pay = bill("cas_paybill", "entry", "e_unsettledamt", "100");
        DynamicObject good = record(payable, pay, "60", "appaysettle");
        // Both records share one payable and one payment; the second has a relation with no settle
        // service behind it.
        DynamicObject unknownRelation = record(payable, pay, "30", "unknown");
        try {
            new ApImportSettleService().execute(new DynamicObject[] {good, unknownRelation}, new ImportSettleParam());
            fail("settled with no settle service");
        } catch (RuntimeException expected) {
            // The message is passed as the assertion text so a failing check shows what was
            // actually thrown.
            assertTrue(expected.getMessage(), expected.getMessage().contains("null"));
        }
        // the group settled before the failure is rolled back with the transaction
        assertEquals(0, BusinessDataServiceHelper.load("ap_settlerecord", "", null).length);
        // Locking the payment bill again and releasing it shows the settle control was given back
        // after the failure.
        ConcurrencyCtrlUtil.addCtrl("cas_paybill", "settle", Collections.singleton(pay.getLong("id"))).releaseCtrl();
    }

    @Test
    public void billHeldByAnotherSettlementRefusesTheBatchAndLeavesNothingLocked() {
        DynamicObject payable = bill("ap_finapbill", "detailentry", "unlockamt", "100");
        DynamicObject pay = bill("cas_paybill", "entry", "e_unsettledamt", "100");
        DynamicObject good = record(payable, pay, "60", "appaysettle");
        // Another holder takes the payment bill's settle control before execute runs, so execute
        // is expected to throw KDBizException.
        IBillConcurrencyCtrlStrategy other = ConcurrencyCtrlUtil.addCtrl("cas_paybill", "settle",
                Collections.singleton(pay.getLong("id")));
        try {
            new ApImportSettleService().execute(new DynamicObject[] {good}, new ImportSettleParam());
            fail("settled a held bill");
        } catch (KDBizException expected) {
            // the payable, locked before the payment bill was refused, is free again
            ConcurrencyCtrlUtil.addCtrl("ap_finapbill", "settle", Collections.singleton(payable.getLong("id"))).releaseCtrl();
        } finally {
            // Releasing in finally frees the payment bill even when an assertion fails, so later
            // tests can lock it.
            other.releaseCtrl();
        }
    }
}
