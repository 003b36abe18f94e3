package kd.fi.arapcommon.consts;

/**
 * 单据类型(bd_billtype)内码
 */
public class BillTypeConsts {

    /**
     * 财务应收单-借出
     */
    public static final Long ARFIN_BORROW = 20L;
}
