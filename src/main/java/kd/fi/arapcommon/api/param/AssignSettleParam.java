/*
 * Carries one assign-settle request: a fixed organization, settle type and settle detail type, the
 * main-side and assist-side bills each with the amount to settle, an optional matching service
 * class name and a cross-currency flag. It is the argument of ISettleService.assignSettle. Callers
 * build it with the constructor, then fill the two detail lists and the options through the
 * setters.
 */
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定结算参数：结算组织、结算类型、结算明细类型，主方与辅方单据及金额，匹配服务，是否异币别结算
 */
public class AssignSettleParam {

    private final long orgId;
    private final String settleType;
    private final String settleDetailType;
    /**
     * Starts as an empty mutable list, so callers can add to the returned list directly. The
     * setter replaces the list reference itself rather than copying into it.
     */
    private List<SettleDetailParam> mainDetailParamList = new ArrayList<>();
    private List<SettleDetailParam> asstDetailParamList = new ArrayList<>();
    private String matchServiceClass;
    private boolean diffCurrencySettle;

    public AssignSettleParam(long orgId, String settleType, String settleDetailType) {
        this.orgId = orgId;
        this.settleType = settleType;
        this.settleDetailType = settleDetailType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getSettleDetailType() {
        return settleDetailType;
    }

    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    public void setMainDetailParamList(List<SettleDetailParam> mainDetailParamList) {
        this.mainDetailParamList = mainDetailParamList;
    }

    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    public void setAsstDetailParamList(List<SettleDetailParam> asstDetailParamList) {
        this.asstDetailParamList = asstDetailParamList;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }
}
