package kd.fi.arapcommon.enums;

/**
 * 核销关系：主方库存单据与辅方应收应付单据，值为核销服务名称
 */
public enum VerifyRelationEnum {

    /** 采购入库 - 财务应付 */
    APPURIN("appurin"),
    /** 采购退货 - 财务应付 */
    APPURRETURN("appurreturn"),
    /** 采购收货 - 财务应付 */
    APPURRECED("appurreced"),
    /** 委外入库 - 财务应付 */
    APOMIN("apomin"),
    /** 委外退库 - 财务应付 */
    APOMINRETURN("apominreturn"),
    /** 销售出库 - 收入确认 */
    ARSALOUT("arsalout"),
    /** 销售退货 - 收入确认 */
    ARSALRETURN("arsalreturn");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
