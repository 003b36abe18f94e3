/*
 * Reads an organization's payable or receivable settle parameter from the system parameters as an
 * int.
 */
package kd.fi.arapcommon.helper;

import kd.fi.arapcommon.consts.ManualSettleViewModel;

/**
 * 应收应付公共参数
 */
public class ArApHelper {

    /** 组织的应付结算参数(settleparam)：1 明细独享，2 按计划；未设置为0 */
    public static int getApSettleParam(long orgId) {
        return toInt(SystemParameterHelper.getAPAppParameter(orgId, ManualSettleViewModel.SETTLEPARAM));
    }

    /** 组织的应收结算参数(settleparam)：1 明细独享，2 按计划；未设置为0 */
    public static int getArSettleParam(long orgId) {
        return toInt(SystemParameterHelper.getARAppParameter(orgId, ManualSettleViewModel.SETTLEPARAM));
    }

    /**
     * Null maps to 0. A value whose text is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private static int toInt(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
}
