// Stand-in for the platform's conversion plug-in base: the conversion hands each plug-in the rule,
// the source and target entity types and the operate option (setContext), then calls initVariable
// and, after building the target bills, afterConvert.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {

    private ConvertRuleElement rule;
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private OperateOption option;

    public void setContext(ConvertRuleElement rule, BillEntityType srcMainType, BillEntityType tgtMainType,
            OperateOption option) {
        this.rule = rule;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
