/*
 * Before a write-off, checks that the associated payable or receivable bills are fully settled
 * with upstream. params carry the bill id set and a settle-relation value. The AP write-off
 * relation queries ap_finapbill detail entries and the AR one queries ar_finarbill entries. The
 * first row with a nonzero unsettled amount throws a KDBizException naming that bill. Other
 * relation values, and bills that pass, return null.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 校验冲销单据对应的财务应付单/财务应收单是否已与上游完全结算
 */
public class WriteOffSettleCheckBillCtrlService implements IExecCtrlService<Object> {

	@Override
	public <T> T execute(Object... params) {
		// Both arguments are required; any other count skips the check entirely.
		if (params == null || params.length != 2) {
			return null;
		}
		Set<Long> asstIdSet = (Set<Long>) params[0];
		String settleRelation = (String) params[1];

		if (SettleRelationEnum.APWRITEOFF.getValue().equals(settleRelation)) {
			DynamicObjectCollection finApBillColl = QueryServiceHelper.query("ap_finapbill",
					"billno,detailentry.id,detailentry.unsettleamt",
					new QFilter[] { new QFilter("id", "in", asstIdSet) });
			for (DynamicObject finApBill : finApBillColl) {
				BigDecimal unSettleAmt = finApBill.getBigDecimal("detailentry.unsettleamt");
				String billNo = finApBill.getString("billno");
				// compareTo ignores scale, so 0.00 counts as settled, and a negative amount fails
				// just like a positive one.
				if (BigDecimal.ZERO.compareTo(unSettleAmt) == 0) {
					continue;
				}
				// 财务应付单冲销单据%s与上游没有完全结算，请检查
				throw new KDBizException(String.format(ResManager.loadKDString(
						"财务应付单冲销单据%s与上游没有完全结算，请检查", "WriteOffSettleCheckBillCtrlService_0", "fi-arapcommon"), billNo));
			}
		} else if (SettleRelationEnum.ARWRITEOFF.getValue().equals(settleRelation)) {
			// Same check on receivables, reading entry.e_unsettleamt instead of
			// detailentry.unsettleamt.
			DynamicObjectCollection finArBillColl = QueryServiceHelper.query("ar_finarbill",
					"billno,entry.id,entry.e_unsettleamt", new QFilter[] { new QFilter("id", "in", asstIdSet) });
			for (DynamicObject finArBill : finArBillColl) {
				BigDecimal unSettleAmt = finArBill.getBigDecimal("entry.e_unsettleamt");
				String billNo = finArBill.getString("billno");
				if (BigDecimal.ZERO.compareTo(unSettleAmt) == 0) {
					continue;
				}
				// 财务应收单冲销单据%s与上游没有完全结算，请检查
				throw new KDBizException(String.format(ResManager.loadKDString(
						"财务应收单冲销单据%s与上游没有完全结算，请检查", "WriteOffSettleCheckBillCtrlService_1", "fi-arapcommon"), billNo));
			}
		}

		return null;
	}

}
