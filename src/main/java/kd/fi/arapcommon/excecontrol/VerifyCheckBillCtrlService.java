/*
 * Blocks approval of bills that are still not auto-verified against their upstream stock
 * documents. execute loads the given bills, keeps those whose verifystatus is "10" or "unverify",
 * and groups their numbers by source bill id. For ar_revcfmbill it then drops bills whose source
 * receivable has the borrow bill type. Any numbers left are reported together in one
 * KDBizException; otherwise it returns null.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;

/**
 * 校验单据是否未与上游库存单据自动核销
 */
public class VerifyCheckBillCtrlService implements IExecCtrlService<Object> {

	@Override
	public Object execute(Object... param) {
		// Expects exactly the entity name followed by the id set; any other argument shape
		// silently skips the check.
		if (param == null || param.length != 2) {
			return null;
		}
		String billEntity = (String) param[0];
		Set<Long> billIds = (Set<Long>) param[1];
		if (ObjectUtils.isEmpty(billIds)) {
			return null;
		}
		Set<String> billNos = new HashSet<String>(2);
		Map<Long, Set<String>> srcBillIdToBillNoMap = new HashMap<>(2);
		try (DataSet rows = QueryServiceHelper.queryDataSet("queryUnVerify", billEntity,
				"id,billno,verifystatus,sourcebillid", new QFilter[] { new QFilter("id", "in", billIds) }, "")) {
			for (Row row : rows) {
				String verifyStatus = row.getString("verifystatus");
				// Any other status, including null, counts as already verified and the row is
				// skipped.
				if (!"10".equals(verifyStatus) && !"unverify".equals(verifyStatus)) {
					continue;
				}
				billNos.add(row.getString("billno"));
				// Keyed by source bill id; bills sharing one source bill are all kept under it.
				srcBillIdToBillNoMap.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>(2)).add(row.getString("billno"));
			}
		}
		// 上游财务应收单为借出类型时，不做校验
		if ("ar_revcfmbill".equals(billEntity)) {
			// Source ids are looked up as ar_finarbill ids; a source not found there keeps its
			// bills in the error list.
			DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,billtype",
					new QFilter[] { new QFilter("id", "in", srcBillIdToBillNoMap.keySet()) });
			for (DynamicObject bill : finArBills) {
				if (BillTypeConsts.ARFIN_BORROW.longValue() == bill.getLong("billtype")) {
					// Example: sources 100→{A,B} and 200→{C}; if only 100 has the borrow bill
					// type, A and B are dropped and the error names only C.
					billNos.removeAll(srcBillIdToBillNoMap.get(bill.getLong("id")));
				}
			}
		}
		if (!billNos.isEmpty()) {
			// 单据审核失败：[%s]未与上游库存单据自动核销，请检查。
			throw new KDBizException(ResManager.loadKDString("单据审核失败：[%s]未与上游库存单据自动核销，请检查。",
					"VerifyCheckBillCtrlService_0", "fi-arapcommon", String.join(",", billNos)));
		}
		return null;
	}

}
