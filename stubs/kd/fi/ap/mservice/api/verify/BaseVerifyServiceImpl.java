// Stand-in for the verify services of the payable and receivable modules (shared by the AP and AR
// stand-ins): writes one verify record (ap_/ar_verifyrecord: org = the assistant bill's org, billid =
// main bill, entry e_billid = assistant bill) per main/assistant bill pair given, paired by a BOTP
// link from a main row to an assistant row, or by the same core bill number and row; returns the new
// record ids.
package kd.fi.ap.mservice.api.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BotpLinkServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.verify.IVerifyService;

public abstract class BaseVerifyServiceImpl implements IVerifyService {

    private final String recordEntity;
    private final String asstEntity;
    private final String asstCoreFields;
    private final List<String> mainEntities;

    /** ar: the assistant bill is the revenue confirmation, else the AP finance bill. */
    protected BaseVerifyServiceImpl(boolean ar, String... mainEntities) {
        this.recordEntity = ar ? "ar_verifyrecord" : "ap_verifyrecord";
        this.asstEntity = ar ? "ar_revcfmbill" : "ap_finapbill";
        this.asstCoreFields = ar ? "entry.e_corebillno no,entry.e_corebillentryseq seq"
                : "detailentry.corebillno no,detailentry.corebillentryseq seq";
        this.mainEntities = Arrays.asList(mainEntities);
    }

    @Override
    public SettleResult verifyByBotp(Set<Long> mainIds, Set<Long> asstIds) {
        Set<List<Long>> pairs = new LinkedHashSet<>();
        for (BotpLinkServiceHelper.Link link : BotpLinkServiceHelper.findLinks(l -> mainEntities.contains(l.srcEntity)
                && mainIds.contains(l.srcBillId) && asstEntity.equals(l.tgtEntity) && asstIds.contains(l.tgtBillId))) {
            pairs.add(Arrays.asList(link.srcBillId, link.tgtBillId));
        }
        return save(pairs);
    }

    @Override
    public SettleResult verifyByCore(Set<Long> mainIds, Set<Long> asstIds) {
        List<DynamicObject> mains = new ArrayList<>();
        for (String mainEntity : mainEntities) {
            mains.addAll(QueryServiceHelper.query(mainEntity,
                    "id,billentry.mainbillnumber no,billentry.mainbillentryseq seq", new QFilter("id", "in", mainIds).toArray()));
        }
        List<DynamicObject> assts = QueryServiceHelper.query(asstEntity, "id," + asstCoreFields,
                new QFilter("id", "in", asstIds).toArray());
        Set<List<Long>> pairs = new LinkedHashSet<>();
        for (DynamicObject main : mains) {
            for (DynamicObject asst : assts) {
                if (main.getString("no") != null && main.getString("no").equals(asst.getString("no"))
                        && main.getInt("seq") == asst.getInt("seq")) {
                    pairs.add(Arrays.asList(main.getLong("id"), asst.getLong("id")));
                }
            }
        }
        return save(pairs);
    }

    private SettleResult save(Set<List<Long>> pairs) {
        SettleResult result = new SettleResult();
        for (List<Long> pair : pairs) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(recordEntity));
            record.set("org", QueryServiceHelper.queryOne(asstEntity, "org", new QFilter("id", "=", pair.get(1)).toArray())
                    .getLong("org"));
            record.set("billid", pair.get(0));
            record.getDynamicObjectCollection("entry").addNew().set("e_billid", pair.get(1));
            SaveServiceHelper.save(new DynamicObject[] {record});
            result.getSettleRecordPKs().add(record.getLong("id"));
        }
        return result;
    }
}
