/*
 * Callers run initParam with the scheme and settle type, then call build on the main and auxiliary
 * entry lists.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算记录构造器
 */
public interface ISettleRecordBuilder {

    void initParam(SettleRecordBuildParam param);

    List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList);
}
