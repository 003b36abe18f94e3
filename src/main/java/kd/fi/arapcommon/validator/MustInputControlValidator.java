/*
 * Checks that required fields are filled on receivable and payable bills. validate gets a map from
 * field key to display label through getValidatorMap, which picks the fields by the bill's entity
 * key. It then tests each header field of every bill and adds one error for each empty field. For
 * several entity keys it also walks the detail rows and reports a missing unit, base unit, base
 * quantity or counterparty field with its 1-based row number. Errors are attached to the bill they
 * came from, and no bill data is changed.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 *单据字段必录性检查校验器
 *
 */
public class MustInputControlValidator extends AbstractExecControlValidator{

    @Override
    public Set<String> preparePropertys() {
        // Returns an empty set with capacity 2; every field checked below is read from the bill
        // entities already supplied to the validator.
        return new HashSet<>(2);
    }

    @Override
    public void validate() {

        // The map is rebuilt on each call from the current entity key; its keys are header field
        // names and its values are the labels shown in messages.
        Map<String,String> validatorMap = this.getValidatorMap();
        if(ObjectUtils.isEmpty(validatorMap)){
            return;
        }
        // Each bill is checked on its own, and all failures for a bill are collected rather than
        // stopping at the first one.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {

            DynamicObject bill = extendedDataEntity.getDataEntity();
            //检查单据头字段
            for(Map.Entry<String,String>entrySet : validatorMap.entrySet()){

                Object fieldValue = bill.get(entrySet.getKey());
                // EmptyUtils decides what counts as missing, and the field's label fills the %s
                // slot of the message.
                if(EmptyUtils.isEmpty(fieldValue)){
                    this.addErrorMessage(extendedDataEntity
                            , String.format(ResManager.loadKDString("请填写“%s”。", "MustInputControlValidator_0", "fi-arapcommon"), entrySet.getValue()));
                }
            }

            //检查单据体字段
            if("ap_busbill".equals( this.getEntityKey())){

                // Only the ap_busbill block checks the unit field on rows. Each of the following
                // blocks compares against one fixed entity key, so at most one block runs for a
                // bill.
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                // Row index i is zero-based; messages print i+1, so the first row is reported as
                // row 1.
                for(int i = 0;i <  entry.size();i++){

                    DynamicObject busRow = entry.get(i);
                    //明细有物料时计量单位必录
                    if(busRow.getDynamicObject("e_material")!=null
                            && busRow.getDynamicObject("e_measureunit")==null){
                        // The unit, base unit and base quantity rules are separate checks, so a
                        // row with a material but no unit and no base unit yields two messages.
                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“计量单位“。", "MustInputControlValidator_17", "fi-arapcommon")
                                ,i+1));
                    }

                    if(busRow.getDynamicObject("e_material")!=null
                            && busRow.getDynamicObject("e_baseunit")==null){
                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位“。", "MustInputControlValidator_15", "fi-arapcommon")
                                ,i+1));
                    }

                    // Base quantity is required only when a material is set and quantity is
                    // nonzero. For example, quantity 5 with base quantity 0 fails, while quantity
                    // 0 with base quantity 0 passes. signum is called directly on both BigDecimal
                    // values.
                    if(busRow.getDynamicObject("e_material")!=null
                            && busRow.getBigDecimal("e_quantity").signum()!=0
                            && busRow.getBigDecimal("e_baseunitqty").signum() == 0){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量“。", "MustInputControlValidator_16", "fi-arapcommon")
                                ,i+1));
                    }

                }
            }

            // Receivable business bills repeat the row rules of the payable business bill without
            // the unit check.
            if("ar_busbill".equals(this.getEntityKey())){
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entry.size(); i++) {

                    DynamicObject busRow = entry.get(i);

                    if(busRow.getDynamicObject("e_material")!=null
                            && busRow.getDynamicObject("e_baseunit")==null){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位“。", "MustInputControlValidator_15", "fi-arapcommon")
                                ,i+1));
                    }

                    if(busRow.getDynamicObject("e_material")!=null
                            && busRow.getBigDecimal("e_quantity").signum()!=0
                            && busRow.getBigDecimal("e_baseunitqty").signum() == 0){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量“。", "MustInputControlValidator_16", "fi-arapcommon")
                                ,i+1));
                    }
                }
            }
            // Payment application rows need counterparty type and counterparty on every row,
            // whether or not a material is set, and each gap is reported separately.
            if("ap_payapply".equals(this.getEntityKey())){
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entry.size(); i++) {

                    DynamicObject row = entry.get(i);
                    if(EmptyUtils.isEmpty(row.get("e_asstacttype"))){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“往来类型“。", "MustInputControlValidator_6", "fi-arapcommon")
                                ,i+1));
                    }

                    if(EmptyUtils.isEmpty(row.get("e_asstact"))){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“往来户“。", "MustInputControlValidator_7", "fi-arapcommon")
                                ,i+1));
                    }
                }
            }
            // Payable finance bills keep their rows in detailentry and read material and quantity
            // without the e_ prefix. Material presence is tested with EmptyUtils rather than a
            // null check.
            if("ap_finapbill".equals(this.getEntityKey())){
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
                for (int i = 0; i < entry.size(); i++) {

                    DynamicObject row = entry.get(i);

                    if(EmptyUtils.isNotEmpty(row.get("material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunit"))){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位“。", "MustInputControlValidator_15", "fi-arapcommon")
                                ,i+1));
                    }

                    if(EmptyUtils.isNotEmpty(row.get("material"))
                            && row.getBigDecimal("quantity").signum()!=0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量“。", "MustInputControlValidator_16", "fi-arapcommon")
                                ,i+1));
                    }
                }
            }

            // Receivable finance bills read their rows from entry and use the e_-prefixed field
            // names.
            if("ar_finarbill".equals(this.getEntityKey())){
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entry.size(); i++) {

                    DynamicObject row = entry.get(i);

                    if(EmptyUtils.isNotEmpty(row.get("e_material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunit"))){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位“。", "MustInputControlValidator_15", "fi-arapcommon")
                                ,i+1));
                    }

                    if(EmptyUtils.isNotEmpty(row.get("e_material"))
                            && row.getBigDecimal("e_quantity").signum()!=0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量“。", "MustInputControlValidator_16", "fi-arapcommon")
                                ,i+1));
                    }

                }
            }

            // Revenue confirmation bills read the base unit from e_baseunitid instead of
            // e_baseunit.
            if("ar_revcfmbill".equals(this.getEntityKey())){
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entry.size(); i++) {

                    DynamicObject row = entry.get(i);

                    if(EmptyUtils.isNotEmpty(row.get("e_material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunitid"))){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位“。", "MustInputControlValidator_15", "fi-arapcommon")
                                ,i+1));
                    }

                    if(EmptyUtils.isNotEmpty(row.get("e_material"))
                            && row.getBigDecimal("e_quantity").signum()!=0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0){

                        this.addErrorMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量“。", "MustInputControlValidator_16", "fi-arapcommon")
                                ,i+1));
                    }
                }
            }
        }

    }

    /** 获取必录校验的需要检查的表字段
     * @return 键：表字段名,值：单据字段名称
     */
    private Map<String, String> getValidatorMap() {

        // exratetable is put for every entity key, so the returned map is never empty.
        Map<String, String> validatorMap = new HashMap<>(8);
        String entityKey = this.getEntityKey();
        validatorMap.put("exratetable"
                ,  ResManager.loadKDString("汇率表","MustInputControlValidator_1","fi-arapcommon"));
        // Only ap_invoice is excluded here; ar_invoice still requires exchangerate.
        if(!"ap_invoice".equals(entityKey) ){//发票不校验汇率
            validatorMap.put("exchangerate"
                    ,  ResManager.loadKDString("汇率","MustInputControlValidator_2","fi-arapcommon"));
        }


        // These five bill types also require payproperty. They are the same keys whose rows
        // validate checks, apart from ap_payapply, which gets only the rate fields plus its own
        // row checks.
        if("ap_finapbill".equals(entityKey)
                || "ap_busbill".equals(entityKey)
                || "ar_finarbill".equals(entityKey)
                || "ar_busbill".equals(entityKey)
                || "ar_revcfmbill".equals(entityKey)){
            validatorMap.put("payproperty"
                    ,  ResManager.loadKDString("款项性质","MustInputControlValidator_3","fi-arapcommon"));
        }

        if("ap_finapbill".equals(entityKey)
                || "ap_busbill".equals(entityKey)
                || "ar_finarbill".equals(entityKey)
                || "ar_busbill".equals(entityKey)
                || "ar_revcfmbill".equals(entityKey)
                || "ar_invoice".equals(entityKey)
                || "ap_liquidation".equals(entityKey)
                || "ar_liquidation".equals(entityKey)
                || "ar_baddebtlossbill".equals(entityKey)){

            // Keys are field names, so putting the same key again would replace its label; the
            // entity-key conditions here do not overlap on asstact or asstacttype.
            validatorMap.put("asstacttype"
                    ,  ResManager.loadKDString("往来类型","MustInputControlValidator_4","fi-arapcommon"));
            validatorMap.put("asstact"
                    ,  ResManager.loadKDString("往来户","MustInputControlValidator_5","fi-arapcommon"));

        }
        if("ap_invoice".equals(entityKey)){
            validatorMap.put("asstacttype"
                    ,  ResManager.loadKDString("往来类型","MustInputControlValidator_4","fi-arapcommon"));
            // The payable invoice takes its counterparty from receivablessupp but keeps the same
            // label that asstact uses elsewhere.
            validatorMap.put("receivablessupp"
                    ,  ResManager.loadKDString("往来户","MustInputControlValidator_5","fi-arapcommon"));
        }
        if( "ar_revcfmbill".equals(entityKey)){
            // ar_revcfmbill ends up with six header fields: exratetable, exchangerate,
            // payproperty, asstacttype, asstact and confirmway.
            validatorMap.put("confirmway"
                    ,  ResManager.loadKDString("确认方式","MustInputControlValidator_8","fi-arapcommon"));

        }

        // Paid bills need payment type, payee and payee type on top of the two rate fields;
        // payproperty and the counterparty fields are not required for them.
        if( "ap_paidbill".equals(entityKey)){

            validatorMap.put("paymenttype"
                    ,  ResManager.loadKDString("付款类型","MustInputControlValidator_9","fi-arapcommon"));
            validatorMap.put("payee"
                    ,  ResManager.loadKDString("收款方","MustInputControlValidator_10","fi-arapcommon"));

            validatorMap.put("payeetype"
                    ,  ResManager.loadKDString("收款方类型","MustInputControlValidator_11","fi-arapcommon"));

        }


        if("ar_receivedbill".equals(entityKey)){

            // Received bills reuse asstact and asstacttype but label them as payer and payer type,
            // so ar_receivedbill yields five entries: exratetable, exchangerate, rectype, asstact
            // and asstacttype.
            validatorMap.put("rectype"
                    ,  ResManager.loadKDString("收款类型","MustInputControlValidator_12","fi-arapcommon"));

            validatorMap.put("asstact"
                    ,  ResManager.loadKDString("付款方","MustInputControlValidator_13","fi-arapcommon"));
            validatorMap.put("asstacttype"
                    ,  ResManager.loadKDString("付款方类型","MustInputControlValidator_14","fi-arapcommon"));

        }
        // An entity key that matches no branch, such as ap_payapply, gets only exratetable and
        // exchangerate.
        return validatorMap;
    }

}
