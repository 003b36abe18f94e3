/*
 * Drives VerifyCheckPlugin through a stub form. fill() writes the verify type and the main and
 * assistant bill entity, number and row into the model, then simulated toolbar clicks on
 * "checkbar" and "verify" run the plugin. Failed checks come back as rows of the entryentity grid,
 * read by listed(), and successes as notices on the view. Verification is measured by counting
 * verify records. setUp resets the TestData store before each test and saves suppliers 7 and 8,
 * whose id equals their master id, so a bill can point at a matching or a differing supplier.
 */
package kd.fi.arapcommon.form;

import static kd.fi.arapcommon.TestData.obj;
import static kd.fi.arapcommon.TestData.reset;
import static kd.fi.arapcommon.TestData.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.bos.stub.StubDataModel;
import kd.bos.stub.StubFormView;

public class VerifyCheckPluginTest {

    private StubDataModel model;
    private StubFormView view;

    @Before
    public void setUp() {
        reset();
        // The grid and its checkscope field are declared before the view opens, because the plugin
        // reports each failed check as a row there.
        model = new StubDataModel().addEntry("entryentity", "checkscope");
        view = new StubFormView(model, new VerifyCheckPlugin()).open();
        save("bd_supplier", "id", 7L, "masterid", 7L);
        save("bd_supplier", "id", 8L, "masterid", 8L);
    }

    /** A bill with one entry row; returns {bill id, row id}. */
    private static long[] bill(String entity, String billNo, String entry, Object[] head, Object... row) {
        DynamicObject bill = obj(entity, head);
        bill.set("billno", billNo);
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < row.length; i += 2) {
            r.set((String) row[i], row[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return new long[] {bill.getLong("id"), r.getLong("id")};
    }

    /**
     * Builds a purchase inbound bill under a scheme whose transceiver type has bizdirection 0. Its
     * one row has 10 unverified units, settle org 1, invoice supplier 7 and no gift flag. The
     * tests build assistant bills that agree or disagree with these values.
     */
    private static long[] purIn(String billNo) {
        DynamicObject type = obj("im_transceivertype", "bizdirection", 0);
        DynamicObject scheme = save("im_invscheme", "transceivertype", type);
        return bill("im_purinbill", billNo, "billentry", new Object[] {"invscheme", scheme}, "unverifyqty",
                BigDecimal.TEN, "entrysettleorg", 1L, "invoicesupplier", 7L, "ispresent", false);
    }

    private void fill(String verifyType, String main, String mainNo, String asst, String asstNo) {
        model.setValue("verifytype", verifyType);
        model.setValue("mainbillentity", main);
        model.setValue("mainbillno", mainNo);
        model.setValue("mainrownum", 1);
        model.setValue("asstbillentity", asst);
        model.setValue("asstbillno", asstNo);
        model.setValue("asstrownum", 1);
    }

    /**
     * Reads each grid row's checkscope text in order, so the assertions also fix the order in
     * which checks are reported.
     */
    private List<String> listed() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            items.add((String) model.getValue("checkscope", i));
        }
        return items;
    }

    /**
     * Counts all rows of the entity with no filter. Since setUp resets the store, the count covers
     * only this test's data.
     */
    private static int records(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    @Test
    public void badPairListsEveryFailedCheckAndIsNotVerified() {
        // IN-1 is the main bill, but the link joins IN-2's row to AP-1, so the checked pair has no
        // link. AP-1 also differs from IN-1 on each other field: org 2 against settle org 1,
        // supplier 8 against 7, quantity -5 against +10 unverified, and the gift flag set.
        purIn("IN-1");
        long[] other = purIn("IN-2");
        long[] asst = bill("ap_finapbill", "AP-1", "detailentry", new Object[] {"org", 2L, "asstact", 8L},
                "quantity", new BigDecimal("-5"), "ispresent", true);
        BotpLinkServiceHelper.addLink("im_purinbill", other[0], other[1], "ap_finapbill", asst[0], asst[1]);
        fill("botp", "im_purinbill", "IN-1", "ap_finapbill", "AP-1");

        view.click("toolbarap", "checkbar");
        List<String> expected = Arrays.asList("主辅方结算组织不一致，请检查", "主辅方往来户不一致，请检查",
                "主辅方单据数量方向相反，请检查", "主辅方赠品属性不一致", "主辅方分录没有关联关系，请检查");
        assertEquals(expected, listed());
        assertTrue(view.getSuccessNotices().isEmpty());

        // Verify reruns the checks on the failing pair: it produces the same list, one error
        // notice and no record.
        view.click("toolbarap", "verify");
        assertEquals(expected, listed());
        assertEquals(1, view.getErrorNotices().size());
        assertEquals(0, records("ap_verifyrecord"));
    }

    @Test
    public void goodBotpPairMatchesAndIsVerifiedThroughTheService() {
        long[] main = purIn("IN-1");
        // This assistant bill matches the main bill on org 1, supplier 7, positive quantity and
        // the unset gift flag, and the link joins their rows.
        long[] asst = bill("ap_finapbill", "AP-1", "detailentry", new Object[] {"org", 1L, "asstact", 7L},
                "quantity", BigDecimal.ONE);
        BotpLinkServiceHelper.addLink("im_purinbill", main[0], main[1], "ap_finapbill", asst[0], asst[1]);
        fill("botp", "im_purinbill", "IN-1", "ap_finapbill", "AP-1");

        view.click("toolbarap", "checkbar");
        assertEquals(Arrays.asList("匹配成功"), view.getSuccessNotices());
        assertEquals(0, model.getEntryRowCount("entryentity"));

        view.click("toolbarap", "verify");
        // Notices accumulate on the stub view, so the check's notice stays first. The record takes
        // its org from the bills, stores the main bill as billid and stores the assistant bill in
        // its entry.
        assertEquals(Arrays.asList("匹配成功", "核销成功"), view.getSuccessNotices());
        DynamicObject record = QueryServiceHelper.queryOne("ap_verifyrecord", "org,billid,entry.e_billid", null);
        assertEquals(1L, record.getLong("org"));
        assertEquals(main[0], record.getLong("billid"));
        assertEquals(asst[0], record.getLong("entry.e_billid"));
    }

    @Test
    public void verifyTakesOnlyThePairCheckedLast() {
        for (int i = 1; i <= 2; i++) {
            long[] main = purIn("IN-" + i);
            long[] asst = bill("ap_finapbill", "AP-" + i, "detailentry", new Object[] {"org", 1L, "asstact", 7L},
                    "quantity", BigDecimal.ONE);
            BotpLinkServiceHelper.addLink("im_purinbill", main[0], main[1], "ap_finapbill", asst[0], asst[1]);
        }
        // The check runs on pair 1, then the form is refilled with pair 2 before verify. Exactly
        // one record results, so verify handles a single pair, not both.
        fill("botp", "im_purinbill", "IN-1", "ap_finapbill", "AP-1");
        view.click("toolbarap", "checkbar");
        fill("botp", "im_purinbill", "IN-2", "ap_finapbill", "AP-2");
        view.click("toolbarap", "verify");
        assertEquals(1, records("ap_verifyrecord"));
    }

    @Test
    public void coreBillVerifyNeedsTheOrgParameter() {
        // Core-bill case: a sales outbound bill with bizdirection 1, -3 unverified, settle org 1,
        // customer 9, auxiliary property "A" and core bill SC-1 row 2. The revenue bill carries
        // the same org, customer, quantity, auxiliary value and core bill number and row, so only
        // the parameter decides the outcome.
        DynamicObject type = obj("im_transceivertype", "bizdirection", 1);
        DynamicObject scheme = save("im_invscheme", "transceivertype", type);
        long[] main = bill("im_saloutbill", "SO-1", "billentry", new Object[] {"invscheme", scheme},
                "unverifyqty", new BigDecimal("-3"), "entrysettleorg", 1L, "settlecustomer", 9L, "auxpty", "A",
                "mainbillnumber", "SC-1", "mainbillentryseq", 2);
        bill("ar_revcfmbill", "RC-1", "entry", new Object[] {"org", 1L, "asstact", 9L}, "e_quantity",
                new BigDecimal("-3"), "e_assistantattr", "A", "e_corebillno", "SC-1", "e_corebillentryseq", 2);
        fill("core", "im_saloutbill", "SO-1", "ar_revcfmbill", "RC-1");

        // With ar_014 off for org 1, verify lists only the parameter message and writes nothing.
        // Turning the parameter on lets the same pair verify into ar_verifyrecord.
        AppParameterServiceHelper.setParameter("ar", 1L, "ar_014", false);
        view.click("toolbarap", "verify");
        assertEquals(Arrays.asList("按核心单据号核销参数未开启"), listed());
        assertEquals(0, records("ar_verifyrecord"));

        AppParameterServiceHelper.setParameter("ar", 1L, "ar_014", true);
        view.click("toolbarap", "verify");
        assertEquals(Arrays.asList("核销成功"), view.getSuccessNotices());
        assertEquals(main[0], QueryServiceHelper.queryOne("ar_verifyrecord", "billid", null).getLong("billid"));
    }
}
