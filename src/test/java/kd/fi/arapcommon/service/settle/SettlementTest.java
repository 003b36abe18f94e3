/*
 * Tests how settle records are built, how a matcher is picked from a settle scheme, how settle
 * amounts are written back to a payable, and how a bill's settle version is judged. All of it runs
 * against the in-memory MemoryStore and the BOTP link helper. setUp empties the store and the
 * links and clears the allowNewSettleOrg property, so no test sees data or settings left by
 * another. Bill lines are BillSettleVO values from vo, schemes come from scheme with only the
 * entry parameter set, and stored bills are bare DynamicObjects from bill carrying just an id.
 */
package kd.fi.arapcommon.service.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.fi.arapcommon.service.match.ImportSettleMatchService;
import kd.fi.arapcommon.service.settle.match.service.BotpMatcher;
import kd.fi.arapcommon.service.settle.match.service.DefaultMatcher;
import kd.fi.arapcommon.service.settle.match.service.RecepitClaimMatcher;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherAdapter;
import kd.fi.arapcommon.service.settle.writeback.FinSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettlementTest {

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        BotpLinkServiceHelper.clear();
        // System properties are shared across the whole JVM, so this one is cleared both before
        // and after each test.
        System.clearProperty("allowNewSettleOrg");
    }

    @After
    public void tearDown() {
        System.clearProperty("allowNewSettleOrg");
    }

    /**
     * Every line gets org 100 and settle version "1"; tests that need old-version data set "0"
     * afterwards. Amounts are parsed from strings, so they keep the scale they are written with.
     */
    private static BillSettleVO vo(String entity, long id, long entryId, String unsettle, String payable) {
        BillSettleVO vo = new BillSettleVO();
        vo.setBillEntity(entity);
        vo.setId(id);
        vo.setEntryId(entryId);
        vo.setOrgId(100L);
        vo.setSettleVersion("1");
        vo.setEntryUnSettleAmt(new BigDecimal(unsettle));
        vo.setEntryPayableAmt(new BigDecimal(payable));
        return vo;
    }

    private static SettleSchemeVO scheme(int settleEntryParam) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettleEntryParam(settleEntryParam);
        return scheme;
    }

    /**
     * Only the id is set, which is enough for SaveServiceHelper and later loads by id; each test
     * sets any other field it needs.
     */
    private static DynamicObject bill(String entity, long id) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("id", id);
        return bill;
    }

    private static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    /** Premium auto settle splits by payable amounts: new data one record per main line, old data one per pair. */
    @Test
    public void buildSettleRecordPicksBuilderBySchemeAndVersion() {
        // Premium auto settle with entry parameter 1: mains of 100 and 200 split the single
        // assistant line of 100 by payable share. That gives 100 × 100/300 = 33.33 and 100 ×
        // 200/300 = 66.67, one record per main line.
        SettleSchemeVO prem = scheme(1);
        prem.setPremAutoSettle(true);
        List<BillSettleVO> mains = Arrays.asList(vo("ap_finapbill", 1, 11, "100", "100"),
                vo("ap_finapbill", 1, 12, "200", "200"));
        List<BillSettleVO> assts = Arrays.asList(vo("ap_finapbill", 2, 21, "100", "100"),
                vo("ap_finapbill", 2, 22, "30", "30"));
        List<SettleRecordVO> records = SettleRecordManager.buildSettleRecord(mains, assts.subList(0, 1), prem, "auto");
        assertEquals(2, records.size());
        assertEquals(amt("33.33"), records.get(0).getTotalSettleAmt());
        assertEquals(amt("66.67"), records.get(1).getEntrys().get(0).getSettleAmt());

        mains.get(0).setSettleVersion("0");
        records = SettleRecordManager.buildSettleRecord(mains, assts, prem, "auto");
        assertEquals(4, records.size());
        assertEquals(amt("33.33"), records.get(0).getTotalSettleAmt());
        assertEquals(amt("66.67"), records.get(1).getTotalSettleAmt());
        assertEquals(21L, records.get(0).getEntrys().get(0).getBillEntryId());

        // BOTP-only settles along entry links only: the unlinked main line gets no record
        SaveServiceHelper.save(new DynamicObject[] {bill("ap_finapbill", 1), bill("cas_paybill", 3)});
        BotpLinkServiceHelper.addLink("ap_finapbill", 1, 12, "cas_paybill", 3, 31);
        SettleSchemeVO botp = scheme(1);
        botp.setOnlyByBotp(true);
        records = SettleRecordManager.buildSettleRecord(
                Arrays.asList(vo("ap_finapbill", 1, 11, "100", "100"), vo("ap_finapbill", 1, 12, "200", "200")),
                Arrays.asList(vo("cas_paybill", 3, 31, "150", "150")), botp, "manual");
        // Entry 11 has no link and gets nothing. Entry 12, with 200 unsettled, takes the whole 150
        // of the payment line, and the settle type "manual" passes through unchanged.
        assertEquals(1, records.size());
        assertEquals(12L, records.get(0).getMainBillEntryId());
        assertEquals(amt("150"), records.get(0).getTotalSettleAmt());
        assertEquals("manual", records.get(0).getSettleType());
    }

    /** Old plan-level transfer settlement builds only the assistant bills created up to the upgrade time. */
    @Test
    public void oldTransferSettleKeepsBillsCreatedBeforeUpgrade() {
        // Bill 5 is created before the upgrade time and bill 6 after it. The assistants are passed
        // with 6 first, so the kept bill is chosen by creation time, not by position.
        DynamicObject before = bill("ar_finarbill", 5);
        before.set("createtime", DateUtils.parseDate("2023-07-01", "yyyy-MM-dd"));
        DynamicObject after = bill("ar_finarbill", 6);
        after.set("createtime", DateUtils.parseDate("2023-08-01", "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[] {before, after});
        // Entry parameter 2 with transfer pay, plus a main line at version "0", selects the old
        // plan-level transfer build.
        SettleSchemeVO transfer = scheme(2);
        transfer.setTransferPay(true);
        BillSettleVO main = vo("ar_finarbill", 4, 41, "100", "100");
        main.setSettleVersion("0");
        List<SettleRecordVO> records = SettleRecordManager.buildSettleRecord(Arrays.asList(main),
                Arrays.asList(vo("ar_finarbill", 6, 61, "-50", "-50"), vo("ar_finarbill", 5, 51, "-30", "-30")),
                transfer, "manual");
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).getEntrys().size());
        // Only bill 5 survives; its entry keeps the signed -30 while the record total is the
        // positive 30.
        assertEquals(5L, records.get(0).getEntrys().get(0).getBillId());
        assertEquals(amt("30"), records.get(0).getTotalSettleAmt());
        assertEquals(amt("-30"), records.get(0).getEntrys().get(0).getSettleAmt());
    }

    /** Local amounts follow each side's quotation: direct multiplies by the rate, indirect ("1") divides. */
    @Test
    public void diffCurrencySettleGivesLocalAmountsByQuotation() {
        // Direct quotation: 100 at rate 7 gives a local amount of 700.00.
        BillSettleVO usd = vo("ap_finapbill", 1, 11, "100", "100");
        usd.setExchangeRate(amt("7"));
        BillSettleVO eur = vo("ap_finapbill", 1, 12, "50", "50");
        // Quotation "1" is indirect: 50 divided by 0.125 gives 400.00.
        eur.setQuotation("1");
        eur.setExchangeRate(amt("0.125"));
        // The payment line of 1100 has no rate and covers exactly 700 + 400, so each main line
        // gets one record.
        BillSettleVO cny = vo("cas_paybill", 2, 21, "1100", "1100");
        List<SettleRecordVO> records = SettleRecordManager.buildDiffCurrencySettleRecord(Arrays.asList(usd, eur),
                Arrays.asList(cny), scheme(1), "manual");
        assertEquals(2, records.size());
        assertEquals(amt("700.00"), records.get(0).getLocalTotalSettleamt());
        assertEquals(amt("400.00"), records.get(1).getLocalTotalSettleamt());
        // The payment side's settle amount equals the first record's local 700.00.
        assertEquals(amt("700.00"), records.get(0).getEntrys().get(0).getSettleAmt());
        assertEquals(amt("400.00"), records.get(1).getEntrys().get(0).getLocalSettleAmt());
        assertEquals("manual", records.get(1).getSettleType());
    }

    /** The matcher follows the scheme; ordinal settling consumes matched lines in order. */
    @Test
    public void matcherBySchemeAndOrdinalSettle() {
        SettleSchemeVO s = scheme(1);
        s.setClaim(true);
        // As asserted, claim alone picks RecepitClaimMatcher, adding only-by-BOTP picks
        // BotpMatcher, adding a match service class picks SettleMatcherAdapter, and a plain scheme
        // gives exactly DefaultMatcher.
        assertTrue(MatchManager.getMatcher(s) instanceof RecepitClaimMatcher);
        s.setOnlyByBotp(true);
        assertTrue(MatchManager.getMatcher(s) instanceof BotpMatcher);
        s.setMatchServiceClass(ImportSettleMatchService.class.getName());
        assertTrue(MatchManager.getMatcher(s) instanceof SettleMatcherAdapter);
        assertEquals(DefaultMatcher.class, MatchManager.getMatcher(scheme(1)).getClass());
        // Only the BOTP flag is turned off; claim and the match service class stay on the scheme
        // used by the build below.
        s.setOnlyByBotp(false);

        BillSettleVO main = vo("cas_paybill", 1, 11, "100", "100");
        main.setMatchFieldValue("importBillId", 7L);
        BillSettleVO other = vo("cas_paybill", 1, 12, "50", "50");
        other.setMatchFieldValue("importBillId", 8L);
        List<BillSettleVO> assts = new ArrayList<>();
        for (String amount : new String[] {"60", "70"}) {
            // Entry ids come from the list size, giving 20 for the 60 line and 21 for the 70 line.
            BillSettleVO asst = vo("ap_finapbill", 2, 20 + assts.size(), amount, amount);
            asst.setMatchFieldValue("importBillId", 7L);
            assts.add(asst);
        }
        List<SettleRecordVO> records = SettleRecordManager.buildSettleRecord(Arrays.asList(main, other), assts, s,
                "manual");
        assertEquals(1, records.size());
        assertEquals(amt("100"), records.get(0).getTotalSettleAmt());
        assertEquals(amt("40"), records.get(0).getEntrys().get(1).getSettleAmt());
        assertEquals(amt("30"), assts.get(1).getEntryUnSettleAmt());
    }

    /** Auto core-bill settle matches the same core bill number and the same contact master data. */
    @Test
    public void autoCoreBillSettleMatchesByMasterId() {
        // Suppliers 11 and 12 share master 11, while supplier 13 is its own master.
        for (long[] supplier : new long[][] {{11, 11}, {12, 11}, {13, 13}}) {
            DynamicObject s = bill("bd_supplier", supplier[0]);
            s.set("masterid", supplier[1]);
            SaveServiceHelper.save(new DynamicObject[] {s});
        }
        SettleSchemeVO core = scheme(1);
        core.setOnlyByCoreBill(true);
        List<BillSettleVO> lines = new ArrayList<>();
        // Bill 1 is the payment main line with supplier 11; bills 3 and 2 are payable assistants
        // with suppliers 13 and 12. Entry ids are ten times the bill id, and every line carries
        // core bill PO-1.
        long[][] specs = {{1, 11}, {3, 13}, {2, 12}};
        for (long[] spec : specs) {
            BillSettleVO line = vo(spec[0] == 1 ? "cas_paybill" : "ap_finapbill", spec[0], spec[0] * 10, "80", "80");
            line.setAsstActType("bd_supplier");
            line.setAsstActId(spec[1]);
            line.setCoreBillNo("PO-1");
            lines.add(line);
        }
        List<SettleRecordVO> records = SettleRecordManager.buildSettleRecord(lines.subList(0, 1),
                lines.subList(1, 3), core, "auto");
        // Only bill 2 matches, because supplier 12 shares master 11 with the main. Supplier 13 has
        // another master, even though its core bill number is the same.
        assertEquals(1, records.get(0).getEntrys().size());
        assertEquals(2L, records.get(0).getEntrys().get(0).getBillId());
    }

    public static class ApSettleWriteBacker extends FinSettleWriteBacker {
        @Override
        protected List<String> getWBSelector() {
            // These are the fields the write-back loads: head id and amounts, plus the detailentry
            // and planentity row ids.
            return Arrays.asList("id", "unsettleamount", "settleamount", "detailentry.id", "planentity.id");
        }
    }

    /**
     * keyValues alternates field names and values. Unlike the row helper in
     * CallOrderConServiceTest, this one returns the new row, not the bill.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... keyValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** Settling writes head, detail, plan and lock amounts and the status; unsettling restores them. */
    @Test
    public void finSettleWriteBackerWritesAndReverses() {
        // The payable holds 100 in bill currency and 700 local, at 7 to one. This is spread over
        // rows 11 (60, 420) and 12 (40, 280), with one plan row of 100.
        DynamicObject ap = bill("ap_finapbill", 1);
        ap.set("unsettleamount", amt("100"));
        ap.set("unsettleamountbase", amt("700"));
        ap.set("pricetaxtotalbase", amt("700"));
        row(ap, "detailentry", "id", 11L, "unsettleamt", amt("60"), "unsettleamtbase", amt("420"),
                "e_pricetaxtotalbase", amt("420"), "unlockamt", amt("60"));
        row(ap, "detailentry", "id", 12L, "unsettleamt", amt("40"), "unsettleamtbase", amt("280"),
                "e_pricetaxtotalbase", amt("280"), "unlockamt", amt("40"));
        row(ap, "planentity", "id", 13L, "unplansettleamt", amt("100"), "unplanlockamt", amt("100"));
        SaveServiceHelper.save(new DynamicObject[] {ap});

        // The record settles all 60 of row 11 with a local total of 419.99, which is 0.01 short of
        // the row's 420.
        SettleRecordVO record = new SettleRecordVO();
        record.setMainBillId(1L);
        record.setMainBillEntryId(11L);
        record.setSettleEntry(1);
        record.setTotalSettleAmt(amt("60"));
        record.setLocalTotalSettleamt(amt("419.99"));
        SettleSchemeVO s = scheme(0);
        ApSettleWriteBacker writeBacker = new ApSettleWriteBacker();
        writeBacker.initParam(new SettleWriteBackerParam("ap_finapbill", s));
        writeBacker.writeBack(Arrays.asList(record));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        // Head unsettled drops from 100 to 40, and the head's local settled amount takes the
        // record's 419.99.
        assertEquals(amt("40"), saved.getBigDecimal("unsettleamount"));
        assertEquals(amt("419.99"), saved.getBigDecimal("settleamountbase"));
        DynamicObject detail = saved.getDynamicObjectCollection("detailentry").get(0);
        assertEquals(amt("60"), detail.getBigDecimal("settledamt"));
        // a fully settled row takes its whole local amount, and the record carries the difference
        assertEquals(amt("420"), detail.getBigDecimal("settledamtbase"));
        assertEquals(amt("420"), record.getLocalTotalSettleamt());
        // The 60 also becomes locked on the row and the plan, leaving 40 unsettled on the plan;
        // with an amount still open, the status is partsettle.
        assertEquals(amt("60"), detail.getBigDecimal("lockedamt"));
        DynamicObject plan = saved.getDynamicObjectCollection("planentity").get(0);
        assertEquals(amt("40"), plan.getBigDecimal("unplansettleamt"));
        assertEquals(amt("60"), plan.getBigDecimal("planlockedamt"));
        assertEquals("partsettle", saved.getString("settlestatus"));

        // Unsettling the same record restores the head amounts, clears the plan lock and sets the
        // status to unsettle.
        s.setSettle(false);
        writeBacker.writeBack(Arrays.asList(record));
        saved = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill");
        assertEquals(amt("100"), saved.getBigDecimal("unsettleamount"));
        assertEquals(amt("700"), saved.getBigDecimal("unsettleamountbase"));
        assertEquals(amt("0"), saved.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planlockedamt"));
        assertEquals("unsettle", saved.getString("settlestatus"));
    }

    /** A payment pushed down from the payable has locked the amount already: the lock does not move again. */
    @Test
    public void pushedAssistantBillLeavesLockAlone() {
        DynamicObject ap = bill("ap_finapbill", 1);
        ap.set("unsettleamount", amt("50"));
        // Row 11 has nothing unlocked and 50 already locked, and is linked by BOTP to the payment
        // row settled against it.
        row(ap, "detailentry", "id", 11L, "unsettleamt", amt("50"), "unlockamt", amt("0"), "lockedamt", amt("50"));
        SaveServiceHelper.save(new DynamicObject[] {ap, bill("cas_paybill", 2)});
        BotpLinkServiceHelper.addLink("ap_finapbill", 1, 11, "cas_paybill", 2, 21);
        SettleRecordVO record = new SettleRecordVO();
        record.setMainBillId(1L);
        record.setMainBillEntryId(11L);
        record.setTotalSettleAmt(amt("50"));
        record.getEntrys().add(new SettleRecordEntryVO());
        record.getEntrys().get(0).setBillEntity("cas_paybill");
        record.getEntrys().get(0).setBillId(2L);
        ApSettleWriteBacker writeBacker = new ApSettleWriteBacker();
        writeBacker.initParam(new SettleWriteBackerParam("ap_finapbill", scheme(1)));
        writeBacker.writeBack(Arrays.asList(record));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill")
                .getDynamicObjectCollection("detailentry").get(0);
        // Locked stays at 50 instead of growing to 100, while the 50 still counts as settled.
        assertEquals(amt("50"), detail.getBigDecimal("lockedamt"));
        assertEquals(amt("50"), detail.getBigDecimal("settledamt"));
    }

    @Test
    public void settleVersionByVersionAndAllowedOrgs() {
        DynamicObject bill = bill("ap_finapbill", 1);
        bill.set("org", bill("bos_org", 200));
        bill.set("settleversion", "0");
        // With allowNewSettleOrg unset, version "0" is judged old and version "1" new.
        assertTrue(SettleVersionServiceHelper.isOldVersion(bill));
        bill.set("settleversion", "1");
        assertFalse(SettleVersionServiceHelper.isOldVersion(bill));
        // Once the property lists orgs 100 and 200, org 200 stays new. Org 300 is not allowed, so
        // its version "1" bill is judged old.
        System.setProperty("allowNewSettleOrg", "100,200");
        assertFalse(SettleVersionServiceHelper.isOldVersion(bill));
        assertFalse(SettleVersionServiceHelper.isAllowNewSettleByOrg(300L));
        bill.set("org", bill("bos_org", 300));
        assertTrue(SettleVersionServiceHelper.isOldVersion(bill));
    }
}
