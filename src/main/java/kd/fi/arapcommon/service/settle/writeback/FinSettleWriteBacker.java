/*
 * Applies settlement or reversal amounts from settlement records to financial bills. It loads the
 * affected bills by main bill id, then indexes the bills and either their detail entries or their
 * plan entries. Next it updates head amounts, the entries named by the records, the other entry
 * set through factory-supplied write-backers, optional lock amounts and finally the head settle
 * status. The scheme's settle-entry parameter picks the entry set: 1 means detail entries,
 * anything else means plan entries. doWriteBack relies on beforeDoWriteBack having already filled
 * billMap, billEntryMap and isNeedWBLock.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * @Description: 财务单据结算回写器
 */
public abstract class FinSettleWriteBacker extends AbstractSettleWriteBacker {

	/**
	 * Resolved from entityName in initParam and supplies every field and entry collection name
	 * used below.
	 */
	protected BillModel billModel;
	/**
	 * Keyed by bill id, filled in prepareBillInfos and emptied in release.
	 */
	protected Map<Long/*单据id*/, DynamicObject> billMap = new HashMap<>(64);
	/**
	 * Holds detail entries when the settle-entry parameter is 1, otherwise plan entries, keyed by
	 * entry id.
	 */
	protected Map<Long/*单据分录id*/, DynamicObject> billEntryMap = new HashMap<>(64);
	/**
	 * Taken from the first settlement record in beforeDoWriteBack and applied to the whole batch;
	 * when true, lock and unlock amounts move together with the settled amounts.
	 */
	protected boolean isNeedWBLock;

	@Override
	public void initParam(SettleWriteBackerParam param) {
		super.initParam(param);
		// Must run before prepareBillInfos, which reads the entry collection names from billModel.
		billModel = BillModelFactory.getModel(entityName);
	}

	@Override
	protected DynamicObject[] loadNeedWriteBackBills(List<SettleRecordVO> settleRecordVOList) {
		// A value of 0 means the scheme has no entry mode yet, so the first record's mode is
		// adopted; the record list must therefore be non-empty.
		if (scheme.getSettleEntryParam() == 0) {
			scheme.setSettleEntryParam(settleRecordVOList.get(0).getSettleEntry());
		}
		// Collecting into a set collapses records that share a bill, so each bill is queried once.
		Set<Long> needWBBillIds = settleRecordVOList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
		// Only the fields returned by getWBSelector are loaded, so every field touched during
		// write-back must be in that list.
		return BusinessDataServiceHelper.load(entityName,
				String.join(",", getWBSelector()),
				new QFilter[] { new QFilter("id", "in", needWBBillIds) });
	}

	@Override
	protected void beforeDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
		prepareBillInfos(bills);
		isNeedWBLock = isWBLock(settleRecordVOList.get(0), entityName);
	}

	@Override
	protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
		logger.info("settle writeback head start");
		headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
			DynamicObject bill = billMap.get(billId);
			wbHead(bill, headWBAmtInfo);
		});
		logger.info("settle writeback head end");

		logger.info("settle writeback mainentry start");
		// Records are grouped by entry id, and the entry type written here matches the collection
		// that prepareBillInfos indexed for the same parameter value.
		entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
			DynamicObject entry = billEntryMap.get(entryId);
			if (1 == scheme.getSettleEntryParam()) {
				wbDetailEntryByEntryId(entry, resultList);
			} else {
				wbPlanEntryByEntryId(entry, resultList);
			}
		});
		logger.info("settle writeback mainentry end");

		logger.info("settle writeback asstentry start");
		IFinEntryWriteBacker detailEntrySettleWriteBacker = WriteBackerFactory.getDetailEntrySettleWriteBacker(entityName);
		IFinEntryWriteBacker planEntrySettleWriteBacker = WriteBackerFactory.getPlanEntrySettleWriteBacker(entityName);
		// The entry set not written record by record is adjusted from the head amount instead:
		// detail mode spreads it over plan entries, and plan mode spreads it over detail entries.
		headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
			DynamicObject bill = billMap.get(billId);
			if (1 == scheme.getSettleEntryParam()) {
				wbPlanEntryByStrategy(planEntrySettleWriteBacker, bill, headWBAmtInfo);
			} else {
				wbDetailEntryByStrategy(detailEntrySettleWriteBacker, bill, headWBAmtInfo);
			}
		});
		logger.info("settle writeback asstentry isNeedWBLock : " + isNeedWBLock);
		// The lock pass repeats the same strategy with lock write-backers, and runs only when the
		// first record called for locking.
		if (isNeedWBLock) {
			IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker(entityName);
			IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker(entityName);
			headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
				DynamicObject bill = billMap.get(billId);
				if (1 == scheme.getSettleEntryParam()) {
					wbPlanEntryByStrategy(planEntryLockWriteBacker, bill, headWBAmtInfo);
				} else {
					wbDetailEntryByStrategy(detailEntryLockWriteBacker, bill, headWBAmtInfo);
				}
			});
		}
		logger.info("settle writeback asstentry end");

		logger.info("settle writeback head status start");
		// Runs last because the status is derived from detail entry amounts after every earlier
		// update.
		headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
			DynamicObject bill = billMap.get(billId);
			wbHeadSettleStatus(bill);
		});
		logger.info("settle writeback head status end");
	}

	@Override
	protected void afterDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
	}

	@Override
	protected void release() {
		super.release();
		// Clearing stops a reused instance from writing to bills of a previous batch.
		billMap.clear();
		billEntryMap.clear();
	}

	/**
	 * Subclasses list the fields to load, joined with commas into the load selector.
	 */
	protected abstract List<String> getWBSelector();

	private void prepareBillInfos(DynamicObject[] bills) {
		boolean settleByMaterial = scheme.getSettleEntryParam() == 1;
		for (DynamicObject bill : bills) {
			billMap.put(bill.getLong("id"), bill);
			if (settleByMaterial) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(billModel.ENTRY);
				for (DynamicObject entry : entries) {
					billEntryMap.put(entry.getLong("id"), entry);
				}
			} else {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
				for (DynamicObject entry : entries) {
					billEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}
	}

	/**
	 * Adds the write-back amount to the settled amount and subtracts it from the unsettled amount,
	 * negating both for a reversal. Example: unsettled 100, settled 0, settle 40 gives unsettled
	 * 60, settled 40; reversing 40 restores 100 and 0.
	 */
	protected void wbHead(DynamicObject bill, WBAmtInfo headWBAmtInfo) {
		BigDecimal settleAmt = headWBAmtInfo.wbAmt;
		BigDecimal localSettleAmt = headWBAmtInfo.wbLocalAmt;
		if (!scheme.isSettle()) {
			settleAmt = settleAmt.negate();
			localSettleAmt = localSettleAmt.negate();
		}
		bill.set(billModel.HEAD_UNSETTLEAMOUNT,
				bill.getBigDecimal(billModel.HEAD_UNSETTLEAMOUNT).subtract(settleAmt));
		bill.set(billModel.HEAD_SETTLEAMOUNT,
				bill.getBigDecimal(billModel.HEAD_SETTLEAMOUNT).add(settleAmt));

		// 本位币做结算差异
		boolean isSettleDisposeAll = bill.getBigDecimal(billModel.HEAD_UNSETTLEAMOUNT).compareTo(BigDecimal.ZERO) == 0;
		boolean isUnSettleDisposeAll = bill.getBigDecimal(billModel.HEAD_SETTLEAMOUNT).compareTo(BigDecimal.ZERO) == 0;
		// When the original currency becomes fully settled or fully unsettled, local amounts are
		// set from the local price-tax total instead of being accumulated, so exchange rounding
		// differences are absorbed there.
		if (isSettleDisposeAll) {
			bill.set(billModel.HEAD_UNSETTLELOCALAMT, BigDecimal.ZERO);
			bill.set(billModel.HEAD_SETTLELOCALAMT, bill.getBigDecimal(billModel.HEAD_PRICETAXTOTALLOC));
		} else if (isUnSettleDisposeAll) {
			bill.set(billModel.HEAD_UNSETTLELOCALAMT, bill.getBigDecimal(billModel.HEAD_PRICETAXTOTALLOC));
			bill.set(billModel.HEAD_SETTLELOCALAMT, BigDecimal.ZERO);
		} else {
			bill.set(billModel.HEAD_UNSETTLELOCALAMT,
					bill.getBigDecimal(billModel.HEAD_UNSETTLELOCALAMT).subtract(localSettleAmt));
			bill.set(billModel.HEAD_SETTLELOCALAMT,
					bill.getBigDecimal(billModel.HEAD_SETTLELOCALAMT).add(localSettleAmt));
		}
	}

	/**
	 * Each record is applied in turn to the same entry, so later records see the totals left by
	 * earlier ones.
	 */
	protected void wbDetailEntryByEntryId(DynamicObject detailEntry, List<SettleRecordVO> resultList) {
		for (SettleRecordVO result : resultList) {
			BigDecimal settleAmt = result.getTotalSettleAmt();
			BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
			if (!scheme.isSettle()) {
				settleAmt = settleAmt.negate();
				localSettleAmt = localSettleAmt.negate();
			}
			detailEntry.set(billModel.E_SETTLEDAMT,
					detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).add(settleAmt));
			detailEntry.set(billModel.E_UNSETTLEAMT,
					detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(settleAmt));

			// 本位币做结算差异
			boolean isSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
			boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
			if (isSettleDisposeAll) {
				// The remainder is computed before the settled local amount is overwritten.
				// Example: local total 100.00, settled local 66.66, so the record is corrected to
				// 33.34 and the entry ends at 100.00.
				result.setLocalTotalSettleamt(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC).subtract(detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT)));
				detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
				detailEntry.set(billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
			} else if (isUnSettleDisposeAll) {
				detailEntry.set(billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
				detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
			} else {
				detailEntry.set(billModel.E_SETTLEDLOCALAMT,
						detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT).add(localSettleAmt));
				detailEntry.set(billModel.E_UNSETTLELOCALAMT,
						detailEntry.getBigDecimal(billModel.E_UNSETTLELOCALAMT).subtract(localSettleAmt));
			}

			// Lock amounts follow the original-currency settle amount, already negated for a
			// reversal.
			if (isNeedWBLock) {
				detailEntry.set(billModel.E_LOCKEDAMT,
						detailEntry.getBigDecimal(billModel.E_LOCKEDAMT).add(settleAmt));
				detailEntry.set(billModel.E_UNLOCKAMT,
						detailEntry.getBigDecimal(billModel.E_UNLOCKAMT).subtract(settleAmt));
			}
		}
	}

	/**
	 * Mirrors wbDetailEntryByEntryId using the plan entry's settled, unsettled, local and lock
	 * fields.
	 */
	protected void wbPlanEntryByEntryId(DynamicObject planEntry, List<SettleRecordVO> resultList) {
		for (SettleRecordVO result : resultList) {
			BigDecimal settleAmt = result.getTotalSettleAmt();
			BigDecimal localSettleAmt = result.getLocalTotalSettleamt();
			if (!scheme.isSettle()) {
				settleAmt = settleAmt.negate();
				localSettleAmt = localSettleAmt.negate();
			}
			planEntry.set(billModel.P_PLANSETTLEDAMT,
					planEntry.getBigDecimal(billModel.P_PLANSETTLEDAMT).add(settleAmt));
			planEntry.set(billModel.P_UNPLANSETTLEAMT,
					planEntry.getBigDecimal(billModel.P_UNPLANSETTLEAMT).subtract(settleAmt));
			// 本位币做结算差异
			boolean isSettleDisposeAll = planEntry.getBigDecimal(billModel.P_UNPLANSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
			boolean isUnSettleDisposeAll = planEntry.getBigDecimal(billModel.P_PLANSETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
			if (isSettleDisposeAll) {
				// Rewrites the record's local amount to the plan's remaining local total, in the
				// same way as the detail entry case.
				result.setLocalTotalSettleamt(planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC).subtract(planEntry.getBigDecimal(billModel.P_PLANSETTLEDLOCAMT)));
				planEntry.set(billModel.P_PLANSETTLEDLOCAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
				planEntry.set(billModel.P_UNPLANSETTLELOCAMT, BigDecimal.ZERO);
			} else if (isUnSettleDisposeAll) {
				planEntry.set(billModel.P_PLANSETTLEDLOCAMT, BigDecimal.ZERO);
				planEntry.set(billModel.P_UNPLANSETTLELOCAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
			} else {
				planEntry.set(billModel.P_PLANSETTLEDLOCAMT,
						planEntry.getBigDecimal(billModel.P_PLANSETTLEDLOCAMT).add(localSettleAmt));
				planEntry.set(billModel.P_UNPLANSETTLELOCAMT,
						planEntry.getBigDecimal(billModel.P_UNPLANSETTLELOCAMT).subtract(localSettleAmt));
			}

			if (isNeedWBLock) {
				planEntry.set(billModel.P_PLANLOCKEDAMT,
						planEntry.getBigDecimal(billModel.P_PLANLOCKEDAMT).add(settleAmt));
				planEntry.set(billModel.P_UNPLANLOCKAMT,
						planEntry.getBigDecimal(billModel.P_UNPLANLOCKAMT).subtract(settleAmt));
			}
		}
	}

	/**
	 * Passes the head amount un-negated and lets the write-backer's direct or inverse call carry
	 * the direction.
	 */
	private void wbDetailEntryByStrategy(IFinEntryWriteBacker detailEntryWriteBacker, DynamicObject bill, WBAmtInfo headWBAmtInfo) {
		if (scheme.isSettle()) {
			detailEntryWriteBacker.directWriteBack(bill, headWBAmtInfo.wbAmt);
		} else {
			detailEntryWriteBacker.inverseWriteBack(bill, headWBAmtInfo.wbAmt);
		}
	}

	/**
	 * Same dispatch as wbDetailEntryByStrategy, applied with a plan entry write-backer.
	 */
	private void wbPlanEntryByStrategy(IFinEntryWriteBacker planEntryWriteBacker, DynamicObject bill, WBAmtInfo headWBAmtInfo) {
		if (scheme.isSettle()) {
			planEntryWriteBacker.directWriteBack(bill, headWBAmtInfo.wbAmt);
		} else {
			planEntryWriteBacker.inverseWriteBack(bill, headWBAmtInfo.wbAmt);
		}
	}

	/**
	 * Always stores one of "settled", "unsettle" or "partsettle".
	 */
	protected void wbHeadSettleStatus(DynamicObject bill) {
		bill.set("settlestatus", getBillSettleStatus(bill));
	}

	/**
	 * The status comes from detail entries only, even when plan entries were written by id. A bill
	 * with no detail entries is reported as "settled", because the first loop never clears the
	 * flag.
	 */
	private String getBillSettleStatus(DynamicObject bill) {
		DynamicObjectCollection entryColl = bill.getDynamicObjectCollection(billModel.ENTRY);
		boolean settled = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal unsettleAmt = entry.getBigDecimal(billModel.E_UNSETTLEAMT);
			if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				settled = false;
				break;
			}
		}
		if (settled) {
			return "settled";
		}
		// Reached only when at least one entry still has an unsettled amount; if every entry also
		// shows zero settled, the bill is untouched.
		boolean unSettle = true;
		for (DynamicObject entry : entryColl) {
			BigDecimal settledAmt = entry.getBigDecimal(billModel.E_SETTLEDAMT);
			if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
				unSettle = false;
				break;
			}
		}
		if (unSettle) {
			return "unsettle";
		}
		return "partsettle";
	}

}
