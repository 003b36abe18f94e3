/*
 * Checks the service lookup factories of the arap common module against their name enums.
 * ArApServiceAPIFactory returns proxy objects for the verify, settle, unsettle, settle-date,
 * push-bill and invoice service names, and raises a RuntimeException whose message starts with an
 * unknown key. BillCheckFactory builds a check class from its fully qualified name, passing the
 * entity key and data model to its constructor, and raises KDBizException when the class is
 * missing. BillCheckEnum is checked for its entity keys and its receivable or payable side. The
 * tests share no state.
 */
package kd.fi.arapcommon.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.stub.StubDataModel;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.api.settle.IUnSettleService;
import kd.fi.arapcommon.api.settle.IUpdateSettleDateService;
import kd.fi.arapcommon.api.verify.IVerifyService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;
import kd.fi.arapcommon.service.check.BillCheckFactory;
import kd.fi.arapcommon.service.check.IBillCheck;

public class ServiceFactoriesTest {

    /**
     * Records its constructor arguments so the test can see what BillCheckFactory passed. It is
     * public and static with a (String, IDataModel) constructor, which is the shape the factory is
     * asked to build by name.
     */
    public static class NamedCheck implements IBillCheck {
        final String entityKey;
        final IDataModel model;

        public NamedCheck(String entityKey, IDataModel model) {
            this.entityKey = entityKey;
            this.model = model;
        }
    }

    @Test
    public void serviceFactoryProxiesAKnownNameAndRejectsAnUnknownOne() {
        IVerifyService service = ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APPURIN.getValue());
        assertTrue(Proxy.isProxyClass(service.getClass()));
        // The call goes through the proxy with bill ids 1 and 2, which this test never saves, and
        // yields a result with no settle record keys.
        assertTrue(service.verifyByBotp(Collections.singleton(1L), Collections.singleton(2L)).getSettleRecordPKs().isEmpty());
        for (ServiceNameEnum name : ServiceNameEnum.values()) {
            String value = name.getValue();
            // The suffix order matters. A name ending in "unsettle" also ends in "settle", so it
            // must be tested before the plain settle branch, or unsettle names would go to
            // getSettleService. Names matching none of the suffixes fall through to the push-bill
            // lookup.
            Object named = value.endsWith("unsettle") ? ArApServiceAPIFactory.getUnSettleService(value)
                    : value.endsWith("updatesettledate") ? ArApServiceAPIFactory.getUpdateSettleDateService(value)
                    : value.endsWith("settle") ? ArApServiceAPIFactory.getSettleService(value)
                    : ArApServiceAPIFactory.getPushBillService(value);
            // The enum value is the assertion message, so a failure names the value that resolved
            // to the wrong type.
            assertTrue(value, named instanceof IUnSettleService || named instanceof IUpdateSettleDateService
                    || named instanceof ISettleService || named instanceof IPushBillService);
        }
        for (VerifyRelationEnum name : VerifyRelationEnum.values()) {
            assertTrue(name.getValue(), ArApServiceAPIFactory.getVerifyService(name.getValue()) instanceof IVerifyService);
        }
        for (ApInvoiceServiceEnum name : ApInvoiceServiceEnum.values()) {
            assertTrue(name.getValue(), Proxy.isProxyClass(ArApServiceAPIFactory.getService(name.getValue()).getClass()));
        }
        // An unknown key gives the same message from getService and from getPushBillService: the
        // key followed by the not-found text.
        try {
            ArApServiceAPIFactory.getService("nosuch");
            fail();
        } catch (RuntimeException e) {
            assertEquals("nosuch对应的服务实现未找到", e.getMessage());
        }
        try {
            ArApServiceAPIFactory.getPushBillService("nosuch");
            fail();
        } catch (RuntimeException e) {
            assertEquals("nosuch对应的服务实现未找到", e.getMessage());
        }
    }

    @Test
    public void billCheckFactoryCreatesTheNamedCheckOrRaisesForAMissingClass() {
        IDataModel model = new StubDataModel();
        // Passing NamedCheck's own class name makes the factory build it reflectively. The cast
        // and the two field checks prove that the entity key and the very same model instance
        // reached the constructor.
        NamedCheck check = (NamedCheck) BillCheckFactory.getService(NamedCheck.class.getName(), "ap_finapbill", model);
        assertEquals("ap_finapbill", check.entityKey);
        assertSame(model, check.model);
        try {
            // A class name that cannot be loaded yields KDBizException with that name at the start
            // of its message.
            BillCheckFactory.getService("kd.fi.NoSuchCheck", "ap_finapbill", model);
            fail();
        } catch (KDBizException e) {
            assertEquals("kd.fi.NoSuchCheck对应的实现类未找到", e.getMessage());
        }
    }

    @Test
    public void billCheckEnumTellsEntitiesAndSides() {
        assertEquals("ar_adjustexchbill", BillCheckEnum.AR_ADJUSTEXCHBILL.getValue());
        assertTrue(BillCheckEnum.AR_ADJUSTEXCHBILL.isAr());
        assertEquals("ap_adjexchbill", BillCheckEnum.AP_ADJUSTEXCHBILL.getValue());
        assertFalse(BillCheckEnum.AP_ADJUSTEXCHBILL.isAr());
        assertEquals("调汇单", BillCheckEnum.AP_ADJUSTEXCHBILL.getName());
        // For each constant, isAr must be true exactly when the key starts with "ar_", plus the
        // one case "cas_recbill". For example, "ap_adjexchbill" gives false.
        for (BillCheckEnum e : BillCheckEnum.values()) {
            assertEquals(e.getValue(), e.isAr(), e.getValue().startsWith("ar_") || e.getValue().equals("cas_recbill"));
        }
    }
}
