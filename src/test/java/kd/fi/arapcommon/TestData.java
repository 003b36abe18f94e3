/*
 * Builds fixtures in the in-memory store and runs platform pieces on them. reset empties the
 * store, the BOTP links and the application parameters. baseData calls reset, then saves an org,
 * two currencies, a rate table and AP/AR init rows, and keeps them in static fields that rate and
 * the tests read. obj, set, save and row take alternating key/value arguments and turn
 * decimal-looking text into BigDecimal, while check reads the same kind of pairs back as
 * assertions.
 */
package kd.fi.arapcommon;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.fi.arapcommon.util.DateUtils;

/** Test data in the stand-in store (an org initialised for AP and AR in CNY, a USD currency), and validators run as the platform runs them. */
public final class TestData {

    /**
     * These are static and filled only by baseData; reset empties the store but leaves these
     * fields pointing at the old records.
     */
    public static DynamicObject org;
    public static DynamicObject cny;
    public static DynamicObject usd;
    public static DynamicObject table;

    public static void reset() {
        MemoryStore.get().clear();
        BotpLinkServiceHelper.clear();
        AppParameterServiceHelper.clear();
    }

    public static void baseData() {
        reset();
        org = save("bos_org", "name", "Org1");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        table = save("bd_exratetable", "number", "T1");
        // An ap_init row and an ar_init row give the org its CNY standard currency, rate table T1
        // and start date 2024-01-01.
        for (String init : new String[] {"ap_init", "ar_init"}) {
            save(init, "org", org, "standardcurrency", cny, "exratetable", table, "startdate", date("2024-01-01"));
        }
    }

    /**
     * The rate always runs from USD to CNY in table T1 from 2024-01-01; quotation stays the string
     * given, and only the rate becomes a BigDecimal.
     */
    public static void rate(String quotation, String rate) {
        save("bd_exrate", "exratetable", table, "srccurrency", usd, "destcurrency", cny, "effectdate",
                date("2024-01-01"), "quotation", quotation, "exrate", dec(rate));
    }

    public static DynamicObject obj(String entity, Object... kv) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // Only text with a dot and digits on both sides, such as "2.0" or "-3.90", becomes
            // BigDecimal. Text such as "7" or "0" stays a String, and an Integer such as 12 stays
            // as given. An odd-length kv throws ArrayIndexOutOfBoundsException.
            o.set((String) kv[i], kv[i + 1] instanceof String && ((String) kv[i + 1]).matches("-?\\d+\\.\\d+")
                    ? dec((String) kv[i + 1]) : kv[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** Registers a rule: entries "tgtEntry=srcEntry" (or null), maps "target[=source]". */
    public static ConvertRuleElement rule(String id, String src, String tgt, String entries, Class<?> plugin,
            String... maps) {
        ConvertRuleElement rule = new ConvertRuleElement(id, src, tgt);
        if (entries != null) {
            // The entries text must contain "="; the part before it goes in as the target entry
            // key and the part after it as the source entry.
            rule.getEntryMaps().put(entries.split("=")[0], entries.split("=")[1]);
        }
        rule.getPlugins().add(plugin.getName());
        for (String map : maps) {
            String[] p = map.split("=");
            // A map without "=" copies the field under the same name on both sides.
            rule.map(p[0], p.length > 1 ? p[1] : p[0], null);
        }
        ConvertServiceHelper.registerRule(rule);
        return rule;
    }

    /** Runs the validator on the bills; bill id -> its messages joined by "|" (passed bills absent). */
    public static Map<Long, String> run(AbstractValidator validator, String entity, String operation,
            DynamicObject... bills) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        // The bills go in with the entity and the operation name before validate is called.
        validator.initialize(entities, entity, operation);
        validator.validate();
        Map<Long, String> result = new HashMap<>();
        // Keyed by the bill's id, so bills sharing an id would overwrite each other here.
        validator.getErrorMessages().forEach((e, msgs) -> result.put(e.getDataEntity().getLong("id"), String.join("|", msgs)));
        return result;
    }

    public static Date date(String date) {
        return DateUtils.parseDate(date, "yyyy-MM-dd");
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** Asserts key/value pairs: numbers (or numeric text) by value, references by id, others equal. */
    public static void check(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            Object exp = kv[i + 1];
            Object act = o.get(key);
            // This pattern also accepts integers, unlike the one in set. Both sides are stripped
            // of trailing zeros, so "12" matches a stored 12.0000 and "700.00" matches a stored
            // 700.
            if (exp instanceof String && ((String) exp).matches("-?\\d+(\\.\\d+)?")) {
                Assert.assertEquals(key, dec((String) exp).stripTrailingZeros().toPlainString(),
                        o.getBigDecimal(key).stripTrailingZeros().toPlainString());
            } else if (exp instanceof DynamicObject) {
                // An expected reference is compared by its primary key against the stored id, read
                // with getLong.
                Assert.assertEquals(key, ((DynamicObject) exp).getPkValue(), o.getLong(key));
            } else {
                // A null expectation lands here and requires the field itself to be null.
                Assert.assertEquals(key, exp, act);
            }
        }
    }
}
