/*
 * Rejects bills that already have verification records on the AR or AP side, chosen by the
 * constructor flag. validate gathers all bill ids, runs the record lookup once for the batch, then
 * adds an error to each bill whose id is in the returned set. On AP, bills marked as written off
 * are not checked.
 */
package kd.fi.arapcommon.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BillVerifyAndSettleRecordValidator extends AbstractValidator {
    /**
     * True selects the AR record entities; it is set once by the constructor and read by every
     * lookup.
     */
    private boolean ar;

    public void validate() {
        List<Long> billIds = Arrays.stream(this.getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // A single set is built for the whole batch, so the per-bill loop runs no queries.
        HashSet<Long> verifyBillIds = this.listVerifyBillIds(billIds);

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            // AR bills are always checked; AP bills are checked only when iswrittenoff is false.
            if (this.ar || !iswrittenoff) {
                long billId = bill.getLong("id");
                if (verifyBillIds.contains(billId)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据存在核销记录，不能删除！", "BillVerifyAndSettleRecordValidator_0", "fi-arapcommon"));
                }
            }
        }

    }

    public BillVerifyAndSettleRecordValidator(boolean ar) {
        this.ar = ar;
    }

    /**
     * Unions bill ids from two queries: records whose head billid matches, and records whose entry
     * e_billid matches and which also pass the extra filter built from the AR or AP bill entity
     * name. An empty result from either query adds nothing to the set.
     */
    private HashSet<Long> listVerifyBillIds(List<Long> billIds) {
        HashSet<Long> verifyBillIds = new HashSet<>(16);
        String verifyEntityName = this.ar ? "ar_verifyrecord" : "ap_verifyrecord";
        DynamicObjectCollection verifyRecordList = QueryServiceHelper.query(verifyEntityName, "id,billid", new QFilter("billid", "in", billIds).toArray());
        if (EmptyUtils.isNotEmpty(verifyRecordList)) {
            verifyRecordList.forEach((entity) -> {
                verifyBillIds.add(entity.getLong("billid"));
            });
        }

        // This second query finds bills that a record references through its entry rows rather
        // than through its head billid.
        QFilter filter = new QFilter("entry.e_billid", "in", billIds);
        String entityName = this.ar ? "ar_revcfmbill" : "ap_finapbill";
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter(entityName, billIds.toArray(), this.ar);
        filter.and(commonFilter);
        DynamicObjectCollection verifyRecordAsstList = QueryServiceHelper.query(verifyEntityName, "id,entry.e_billid", filter.toArray());
        if (EmptyUtils.isEmpty(verifyRecordAsstList)) {
            return verifyBillIds;
        } else {
            verifyRecordAsstList.forEach((entity) -> {
                verifyBillIds.add(entity.getLong("entry.e_billid"));
            });
            return verifyBillIds;
        }
    }

    private HashSet<Long> listSettleBillIds(List<Long> billIds) {
        HashSet<Long> settleBillIds = new HashSet<>(16);
        String settleEntityName = this.ar ? "ar_settlerecord" : "ap_settlerecord";
        DynamicObjectCollection settleRecordList = QueryServiceHelper.query(settleEntityName, "id,mainbillid", new QFilter("mainbillid", "in", billIds).toArray());
        if (EmptyUtils.isNotEmpty(settleRecordList)) {
            settleRecordList.forEach((entity) -> {
                settleBillIds.add(entity.getLong("mainbillid"));
            });
        }

        DynamicObjectCollection settleRecordAsstList = QueryServiceHelper.query(settleEntityName, "id,entry.billid", new QFilter("entry.billid", "in", billIds).toArray());
        if (EmptyUtils.isEmpty(settleRecordAsstList)) {
            return settleBillIds;
        } else {
            settleRecordAsstList.forEach((entity) -> {
                settleBillIds.add(entity.getLong("entry.billid"));
            });
            return settleBillIds;
        }
    }
}
