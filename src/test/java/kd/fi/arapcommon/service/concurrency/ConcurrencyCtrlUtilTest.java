/*
 * Checks bill locking through ConcurrencyCtrlUtil. The Parameterized runner runs each test twice,
 * with the NODB_CONFIG system property set to "false" and then "true", which
 * BillConcuCtrlStrategyFactory reads. Each test saves payable bills and takes a settle lock on a
 * set of their ids. A second, overlapping lock must then fail with a KDBizException naming the
 * business and the bill until the first is freed by releaseCtrl, the end of a transaction or
 * another thread. setUp clears MemoryStore and sets the entity display name used in the messages;
 * tearDown clears the property so it does not leak into other tests.
 */
package kd.fi.arapcommon.service.concurrency;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

/** Bill locks through ConcurrencyCtrlUtil, with each strategy the factory can choose. */
@RunWith(Parameterized.class)
public class ConcurrencyCtrlUtilTest {

    private static final String BILL = "ap_finapbill";
    private static final String SETTLE = ConcuCtrlBizEnum.SETTLE.getValue();

    @Parameterized.Parameters(name = "nodb={0}")
    public static List<Object> strategies() {
        return Arrays.asList("false", "true");
    }

    @Parameterized.Parameter
    public String noDb;

    @Before
    public void setUp() {
        MemoryStore.get().clear();
        System.setProperty(BillConcuCtrlStrategyFactory.NODB_CONFIG, noDb);
        // The refusal messages quote this display name, and assertRefused looks for it.
        EntityMetadataCache.getDataEntityType(BILL).setDisplayName("财务应付单");
    }

    @After
    public void tearDown() {
        System.clearProperty(BillConcuCtrlStrategyFactory.NODB_CONFIG);
    }

    private static long bill(String billno) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("billno", billno);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return (Long) bill.getPkValue();
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void assertRefused(Set<Long> ids) {
        try {
            // releaseCtrl runs only if the lock was wrongly granted, so a failing test does not
            // leave the ids held.
            ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids).releaseCtrl();
            fail("lock on held bills was granted");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("结算") && e.getMessage().contains("财务应付单"));
        }
    }

    @Test
    public void secondLockOnHeldBillIsRefusedNamingItAndHoldsNothing() {
        long a = bill("AP-A"), b = bill("AP-B"), c = bill("AP-C");
        IBillConcurrencyCtrlStrategy held = ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids(a, b));
        try {
            // Only b overlaps the held set, so the message names only AP-B, not the free AP-C.
            ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids(b, c));
            fail("lock on a held bill was granted");
        } catch (KDBizException e) {
            assertEquals("并发冲突，申请互斥锁失败，当前存在正在进行结算相关业务的财务应付单[AP-B]，请稍后再试。", e.getMessage());
        }
        // the free bill of the refused request was not kept
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids(c)).releaseCtrl();
        held.releaseCtrl();
    }

    @Test
    public void releasedBillsCanBeLockedAgain() {
        Set<Long> ids = ids(bill("AP-1"), bill("AP-2"));
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids).releaseCtrl();
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids).releaseCtrl();
    }

    @Test
    public void addCtrlInTXHoldsUntilTheTransactionEnds() {
        Set<Long> ids = ids(bill("AP-TX"));
        // Outside a transaction the next plain lock still succeeds. Inside requiresNew the lock
        // holds until the transaction ends, and after the rollback the ids are free again.
        ConcurrencyCtrlUtil.addCtrlInTX(BILL, SETTLE, ids);
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids).releaseCtrl();
        try (TXHandle tx = TX.requiresNew()) {
            ConcurrencyCtrlUtil.addCtrlInTX(BILL, SETTLE, ids);
            assertRefused(ids);
            tx.markRollback();
        }
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids).releaseCtrl();
    }

    @Test(timeout = 10000)
    public void needWaitWaitsForTheRelease() throws Exception {
        Set<Long> ids = ids(bill("AP-W"));
        // Passing true makes the second addCtrl wait until the other thread releases after 200 ms.
        // The 10 s timeout fails the test if it never wakes.
        IBillConcurrencyCtrlStrategy held = ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids);
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            held.releaseCtrl();
        });
        releaser.start();
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids, true).releaseCtrl();
        releaser.join();
    }

    @Test
    public void noDbConvertsTheLegacyCacheFormat() {
        // Runs only for nodb=true. The older cache form maps the entity to a list of ids and is
        // stored in AppCache under the settle key for 60. After a new lock, the cached text holds
        // "id": followed by the old id, so the old entry was rewritten and is still held.
        // Releasing it through the strategy directly frees both bills.
        Assume.assumeTrue(Boolean.parseBoolean(noDb));
        long old = bill("AP-OLD"), b = bill("AP-NEW");
        AppCache.get("ap").put(SETTLE, Collections.singletonMap(BILL, Collections.singletonList(old)), 60);
        IBillConcurrencyCtrlStrategy held = ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids(b));
        assertTrue(AppCache.get("ap").get(SETTLE, String.class).contains("\"id\":" + old));
        assertRefused(ids(old));
        assertRefused(ids(b));
        held.releaseCtrl();
        new LightLockCtrlNoDBStrategy(new BillConcuControlParam(BILL, SETTLE, ids(old))).releaseCtrl();
        ConcurrencyCtrlUtil.addCtrl(BILL, SETTLE, ids(old, b)).releaseCtrl();
    }
}
