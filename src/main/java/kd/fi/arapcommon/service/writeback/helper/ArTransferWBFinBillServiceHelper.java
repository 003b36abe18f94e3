/*
 * Applies transfer-bill amounts to the receivable bills they came from by moving each matched
 * amount between a row's unlocked and locked fields, forward on one call and backward on the
 * other. directWriteBack and inverseWriteBack differ only in the direction flag they pass to
 * writeBack. writeBack splits the source bills by settlement version. For each group it totals the
 * transfer amounts per source entry id, then picks a path by the receivable settle parameter of
 * the first transfer bill's organisation. Value 1 adjusts detail rows and hands a per-bill total
 * to a plan-level component; any other value adjusts detail and plan rows directly, and each group
 * is saved once at the end.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.fin.ArPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 应收转移单回写应收单帮助类
 */
public class ArTransferWBFinBillServiceHelper {
	
	/**
	 * Writes one marker per branch taken, so the log shows whether old-version or new-version
	 * bills were handled and which settle mode applied.
	 */
	private static final Log logger = LogFactory.getLog(ArTransferWBFinBillServiceHelper.class);

	/**
	 * 转移单回写应收单，正向回写
	 * sourceFinBills：应收单数组
	 * transferBills ：转移单列表
	 * @param sourceFinBills
	 * @param transferBills
	 */
	public static void directWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
		writeBack(sourceFinBills, transferBills, true);
	}
	
	/**
	 * 转移单回写应收单，反向回写
	 * @param sourceFinBills
	 * @param transferBills
	 */
	public static void inverseWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
		writeBack(sourceFinBills, transferBills, false);
	}
	
	/**
	 * Both inputs must be non-null; an empty array or list returns before anything is read or
	 * changed. Every source bill is matched against the same transfer totals by entry id, so a
	 * transfer row whose source entry is not among the given bills is never used.
	 */
	public static void writeBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills, boolean isDirect) {
		logger.info("ArTransferWBFinBillServiceHelper.writeBack start");
		if (transferBills.size() == 0 || sourceFinBills.length == 0) {
			return;
		}
		Map<Long, DynamicObject> arBillOldMap = new HashMap<>(8);
		Map<Long, DynamicObject> arBillNewMap = new HashMap<>(8);
		for (DynamicObject arBill : sourceFinBills) {
			// Bills are keyed by id, so a bill passed twice is kept once; old-version bills later
			// go through ArPlanEntryDisposer, new-version ones through a write-backer from
			// WriteBackerFactory.
			boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(arBill);
			if (isOldVersion) {
				arBillOldMap.put(arBill.getLong("id"), arBill);
			} else {
				arBillNewMap.put(arBill.getLong("id"), arBill);
			}
		}
		if (arBillOldMap.size() > 0) {
			//老数据
			logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata");
			// Sums e_recamount per source detail entry id across all transfer bills; for example,
			// two transfer rows of 30 and 70 that both point at entry 5 give 5 -> 100.
			Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
			for (DynamicObject transferBill : transferBills) {
				DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
				for (DynamicObject detailEntry : detailEntries) {
					long sourceEntryId = detailEntry.getLong("e_srcentryid");
					BigDecimal disposeAmt = detailEntry.getBigDecimal("e_recamount");
					detailDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
				}
			}
			Collection<DynamicObject> sourceArOldBills = arBillOldMap.values();
			// Only the first transfer bill's organisation decides the settle mode for the whole
			// batch.
			long orgId = transferBills.get(0).getLong("org.id");
			int settleParam = ArApHelper.getArSettleParam(orgId);
			//明细独享
			if (settleParam == 1) {
				// Settle value 1: detail rows are adjusted here, and the sum of the amounts
				// applied to each bill goes to the plan-entry disposer, which saves the disposal
				// on forward runs and deletes it on backward runs.
				logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata settleparam : detail");
				EntryDisposer planEntryDisposer = new ArPlanEntryDisposer();
				for (DynamicObject sourceArBill : sourceArOldBills) {
					// planDisposeAmt adds the unsigned amounts; the direction is expressed by
					// choosing saveDispose or deleteDispose rather than by the sign.
					BigDecimal planDisposeAmt = BigDecimal.ZERO;
					DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long entryId = detailEntry.getLong("id");
						BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
						// Rows with no matching transfer amount, or whose total is zero, are left
						// unchanged.
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						planDisposeAmt = planDisposeAmt.add(disposeAmt);
						// Forward moves the amount from unlocked to locked, and backward negates
						// it to move it back: with 100, e_unlockamt 500 and e_lockedamt 0, forward
						// gives 400 and 100, and a later backward run restores 500 and 0.
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
						detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
					}
					if(isDirect) {
						planEntryDisposer.saveDispose(sourceArBill, planDisposeAmt);
					} else {
						planEntryDisposer.deleteDispose(sourceArBill, planDisposeAmt);
					}
					
				}
			} else {
				logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata settleparam : plan");
				// Other settle values: plan amounts are summed from the transfer bills' planentity
				// rows (planpricetax per source plan entry id), then applied to the source plan
				// rows in the same unlocked-to-locked way as the detail rows.
				Map<Long, BigDecimal> planDisposeAmtMap = new HashMap<>(8);
				for (DynamicObject transferBill : transferBills) {
					DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
					for (DynamicObject planEntry : planEntries) {
						long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
						BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
						planDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a,b) -> b.add(a));
					}
				}
				
				for (DynamicObject sourceArBill : sourceArOldBills) {
					DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long entryId = detailEntry.getLong("id");
						BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
						detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
					}
					DynamicObjectCollection planEntries = sourceArBill.getDynamicObjectCollection("planentity");
					for (DynamicObject planEntry : planEntries) {
						long entryId = planEntry.getLong("id");
						BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
						planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
					}
				}
			}
			// One save covers all old-version bills after both their detail and plan changes, so
			// nothing is persisted until every bill in the group has been updated.
			SaveServiceHelper.save(sourceArOldBills.toArray(new DynamicObject[0]));
		}
		// The new-version group repeats the same totals and settle check; it differs in the
		// plan-level step for settle value 1 and in also updating e_fixlockedamt in the other
		// mode.
		if (arBillNewMap.size() > 0) {
			//新数据
			logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata");
			Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
			for (DynamicObject transferBill : transferBills) {
				DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
				for (DynamicObject detailEntry : detailEntries) {
					long sourceEntryId = detailEntry.getLong("e_srcentryid");
					BigDecimal disposeAmt = detailEntry.getBigDecimal("e_recamount");
					detailDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
				}
			}
			Collection<DynamicObject> sourceArNewBills = arBillNewMap.values();
			long orgId = transferBills.get(0).getLong("org.id");
			int settleParam = ArApHelper.getArSettleParam(orgId);
			//明细独享
			if (settleParam == 1) {
				logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata settleparam : detail");
				// The plan-entry lock write-backer for ar_finarbill receives each bill with its
				// summed unsigned amount, and the direction is chosen by the method called.
				IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");
				for (DynamicObject sourceArBill : sourceArNewBills) {
					BigDecimal planDisposeAmt = BigDecimal.ZERO;
					DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long entryId = detailEntry.getLong("id");
						BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						planDisposeAmt = planDisposeAmt.add(disposeAmt);
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
						detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
					}
					if(isDirect) {
						planEntryLockWriteBacker.directWriteBack(sourceArBill,planDisposeAmt);
					} else {
						planEntryLockWriteBacker.inverseWriteBack(sourceArBill,planDisposeAmt);
					}
					
				}
			} else {
				logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata settleparam : plan");
				Map<Long, BigDecimal> planDisposeAmtMap = new HashMap<>(8);
				for (DynamicObject transferBill : transferBills) {
					DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
					for (DynamicObject planEntry : planEntries) {
						long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
						BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
						planDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a,b) -> b.add(a));
					}
				}
				
				for (DynamicObject sourceArBill : sourceArNewBills) {
					DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long entryId = detailEntry.getLong("id");
						BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						// Here e_fixlockedamt moves by the same signed amount as e_lockedamt, so a
						// backward run lowers it by exactly what a forward run added.
						detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
						detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
						//e_fixlockedamt同步累加
						detailEntry.set("e_fixlockedamt", detailEntry.getBigDecimal("e_fixlockedamt").add(curDisposeAmt));
					}
					DynamicObjectCollection planEntries = sourceArBill.getDynamicObjectCollection("planentity");
					for (DynamicObject planEntry : planEntries) {
						long entryId = planEntry.getLong("id");
						BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
						if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
						planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
						planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
					}
				}
			}
			// The new-version bills are saved in their own batch, separate from the old-version
			// save above.
			SaveServiceHelper.save(sourceArNewBills.toArray(new DynamicObject[0]));
		}
		logger.info("ArTransferWBFinBillServiceHelper.writeBack start");
	}
	
}
