// Stand-in for the settle services of the payable and receivable modules (shared by the AP and AR
// stand-ins): assignSettle turns the param's main and assistant lines into settle lines (amounts,
// currency data of the stored bills, match-field values), builds the records with the module's own
// SettleRecordManager (so the match service that the param names pairs the lines, through
// MatchManager) and saves one ap_/ar_settlerecord per built record; returns the new record ids.
// It does not write the settled amounts back to the bills.
package kd.fi.ap.mservice.api.settle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.service.settle.SettleRecordManager;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class BaseAssignSettleServiceImpl implements ISettleService {

    private final String mainEntity;
    private final String asstEntity;
    private final String recordEntity;

    protected BaseAssignSettleServiceImpl(String mainEntity, String asstEntity, boolean ar) {
        this.mainEntity = mainEntity;
        this.asstEntity = asstEntity;
        this.recordEntity = ar ? "ar_settlerecord" : "ap_settlerecord";
    }

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setMatchServiceClass(param.getMatchServiceClass());
        List<BillSettleVO> mains = lines(mainEntity, param.getMainDetailParamList(), param.getOrgId());
        List<BillSettleVO> assts = lines(asstEntity, param.getAsstDetailParamList(), param.getOrgId());
        List<SettleRecordVO> records = param.isDiffCurrencySettle()
                ? SettleRecordManager.buildDiffCurrencySettleRecord(mains, assts, scheme, param.getSettleType())
                : SettleRecordManager.buildSettleRecord(mains, assts, scheme, param.getSettleType());
        SettleResult result = new SettleResult();
        for (SettleRecordVO vo : records) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(recordEntity));
            record.set("org", param.getOrgId());
            record.set("settletype", param.getSettleType());
            record.set("billentity", mainEntity);
            record.set("mainbillid", vo.getMainBillId());
            record.set("totalsettleamt", vo.getTotalSettleAmt());
            record.set("localtotalsettleamt", vo.getLocalTotalSettleamt());
            for (SettleRecordEntryVO entryVO : vo.getEntrys()) {
                DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
                row.set("e_billentity", asstEntity);
                row.set("billid", entryVO.getBillId());
                row.set("settleamt", entryVO.getSettleAmt());
                row.set("localsettleamt", entryVO.getLocalSettleAmt());
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
            result.getSettleRecordPKs().add(record.getLong("id"));
        }
        return result;
    }

    private static List<BillSettleVO> lines(String entity, List<SettleDetailParam> params, long orgId) {
        List<BillSettleVO> lines = new ArrayList<>(params.size());
        for (SettleDetailParam param : params) {
            BillSettleVO line = new BillSettleVO();
            line.setId(param.getBillId());
            line.setBillEntity(entity);
            line.setOrgId(orgId);
            line.setEntryUnSettleAmt(param.getSettleAmt());
            line.setEntryPayableAmt(param.getSettleAmt());
            param.getMatchFieldValues().forEach(line::setMatchFieldValue);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.getBillId(), entity);
            if (bill != null) {
                line.setSettleVersion(bill.getString("settleversion"));
                if (bill.getString("quotation") != null) {
                    line.setQuotation(bill.getString("quotation"));
                }
                if (bill.getBigDecimal("exchangerate").signum() != 0) {
                    line.setExchangeRate(bill.getBigDecimal("exchangerate"));
                }
                if (bill.getInt("currency.amtprecision") > 0) {
                    line.setPrecision(bill.getInt("currency.amtprecision"));
                }
                if (bill.getInt("basecurrency.amtprecision") > 0) {
                    line.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
                }
            }
            lines.add(line);
        }
        return lines;
    }
}
