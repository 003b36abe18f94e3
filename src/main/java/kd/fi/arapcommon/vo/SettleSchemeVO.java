/*
 * Carries the options of one settlement run as a plain mutable bean with no logic of its own:
 * callers set the matching flags, match fields and entry level, and settlement code reads them
 * back through the getters. Every boolean except settle starts false and settleEntryParam starts
 * at 0. matchFields starts as an empty list and the account-to-master map starts null.
 */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 结算方案：本次结算的匹配方式、结算层级与类型标识
 */
public class SettleSchemeVO {

    // 自定义匹配服务类(IMatchService)，非空时优先于全部匹配标识
    private String matchServiceClass;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean rpaSchemeSettle;
    private boolean schemeSettle;
    private boolean claim;
    // 方案匹配字段：主辅方分录这些匹配字段值相同才可结算
    private List<String> matchFields = new ArrayList<>(4);
    // 1按明细分录结算，其他按计划分录结算，0为未设置
    private int settleEntryParam;
    private boolean premAutoSettle;
    private boolean adjust;
    private boolean transferPay;
    private boolean liquidateSettle;
    private Map<Long, Long> asstactIdToMasterIdMap;
    // true结算，false反结算
    private boolean settle = true;

    /**
     * Returns null until a class name has been set.
     */
    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isRpaSchemeSettle() {
        return rpaSchemeSettle;
    }

    public void setRpaSchemeSettle(boolean rpaSchemeSettle) {
        this.rpaSchemeSettle = rpaSchemeSettle;
    }

    public boolean isSchemeSettle() {
        return schemeSettle;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public boolean isClaim() {
        return claim;
    }

    public void setClaim(boolean claim) {
        this.claim = claim;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this scheme's match fields. With
     * nothing added the list is empty rather than null.
     */
    public List<String> getMatchFields() {
        return matchFields;
    }

    /**
     * Keeps the caller's list itself rather than a copy; passing null makes getMatchFields return
     * null, which loses the empty-list default.
     */
    public void setMatchFields(List<String> matchFields) {
        this.matchFields = matchFields;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isPremAutoSettle() {
        return premAutoSettle;
    }

    public void setPremAutoSettle(boolean premAutoSettle) {
        this.premAutoSettle = premAutoSettle;
    }

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public boolean isTransferPay() {
        return transferPay;
    }

    public void setTransferPay(boolean transferPay) {
        this.transferPay = transferPay;
    }

    public boolean isLiquidateSettle() {
        return liquidateSettle;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    /**
     * No map is created by default, so this returns null until setAsstactIdToMasterIdMap has been
     * called.
     */
    public Map<Long, Long> getAsstactIdToMasterIdMap() {
        return asstactIdToMasterIdMap;
    }

    public void setAsstactIdToMasterIdMap(Map<Long, Long> asstactIdToMasterIdMap) {
        this.asstactIdToMasterIdMap = asstactIdToMasterIdMap;
    }

    public boolean isSettle() {
        return settle;
    }

    /**
     * Defaults to true, so a scheme on which this is never called counts as settlement.
     */
    public void setSettle(boolean settle) {
        this.settle = settle;
    }
}
