package kd.fi.arapcommon;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.bos.stub.MemoryStore;

/** Test data in the stand-in store, and validators run as the platform runs them. */
public final class Bills {

    public static void reset() {
        MemoryStore.get().clear();
        BotpLinkServiceHelper.clear();
        AppParameterServiceHelper.clear();
    }

    /** A new bill with the given key/value pairs. */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        return set(obj, kv);
    }

    public static DynamicObject set(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    public static DynamicObject saved(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    public static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Runs the validator on the bills; bill id -> its messages joined by "|" (passed bills absent). */
    public static Map<Long, String> run(AbstractValidator validator, String entity, String operation,
            DynamicObject... bills) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i], i);
        }
        validator.initialize(entities, entity, operation);
        validator.validate();
        Map<Long, String> result = new HashMap<>();
        validator.getErrorMessages().forEach((e, msgs) -> result.put(e.getDataEntity().getLong("id"), String.join("|", msgs)));
        return result;
    }
}
