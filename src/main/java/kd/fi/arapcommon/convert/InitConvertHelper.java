/*
 * Loads an organization's receivable or payable initialization record (start date, standard
 * currency, exchange rate table) and uses it to complete bills created by conversion. A bill is
 * refused when its organization has no start date; otherwise its base currency, rate table, rate
 * date, quotation and exchange rate are filled in. The constructors do all of this work. The batch
 * constructor reassigns the shared init field for each organization before filling that
 * organization's bills, and setExchangeRateInfo reads init only through the getters. The static
 * methods compute exchange rates, unit conversion rates and base quantities without using any
 * instance.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.QuotationHelper;

/**
 * An instance holds one init record at a time. After a constructor finishes, the getters describe
 * the last organization processed, and they return null or false when no record was found.
 */
public class InitConvertHelper {
    // 应付初始化单或应收初始化单
	private DynamicObject init = null;
	// 应用公共获取汇率方法
	private final QuotationHelper quotationHelper = new QuotationHelper();

	/**
	 * Batch constructor: targetBillByOrgId groups the target bills by organization id. Every group
	 * needs an initialization record with a start date, or the whole call throws.
	 */
	public InitConvertHelper(String initEntity, ConvertRuleElement rule,
							 Map<Long, List<DynamicObject>> targetBillByOrgId){
		// With no bills nothing is loaded and init stays null.
		if (targetBillByOrgId.isEmpty()) {return;}
        HashMap<Long, DynamicObject> initmap = new HashMap<>(2); // 组织 -> 初始化单
        QFilter qFilter = new QFilter("org", "in", targetBillByOrgId.keySet());
        // Receivable initialization can hold several records per organization, each with its own
        // policy type, so policytype.type is loaded to pick one.
        if ("ar_init".equals(initEntity)){
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity,
                getSelectors() + ", policytype.type", new QFilter[]{qFilter});
            for (DynamicObject initInfo : inits) {
                Long orgId = initInfo.getLong("org.id");
                String policytype = initInfo.getString("policytype.type");
                // 单据政策单取主账簿
                if ("master".equals(policytype)){
                    // A master record always replaces what is in the map, while other records only
                    // fill an empty slot. The master therefore wins whatever the load order;
                    // without a master, the first record loaded is kept.
                    initmap.put(orgId, initInfo);
                }else {
                    initmap.putIfAbsent(orgId, initInfo);
                }
            }
		}else {
            // 获取数据
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, getSelectors(), new QFilter[] {qFilter});
            for (DynamicObject initInfo : inits) {
                Long orgId = initInfo.getLong("org.id");
                // For other entities the last record loaded for an organization is kept.
                initmap.put(orgId, initInfo);
            }
		}

		// 标记单据转换规则是否设置了汇率映射
        boolean ruleIsSettingRate = BOTPHelper.ruleIsSetting(rule, true, "exchangerate");

		// ruleIsSettingRate is computed once for the rule and tells setExchangeRateInfo whether
		// the rule maps a source value to exchangerate.
		for (Map.Entry<Long, List<DynamicObject>> mapEntry : targetBillByOrgId.entrySet()) {
			Long orgId = mapEntry.getKey();
			// An organization with no loaded record gets a null init, so getStartDate returns null
			// and the check below throws.
			init = initmap.get(orgId);

			// 若startdate未设置，则不允许生单
			if (ObjectUtils.isEmpty(getStartDate())) {
				ErrorCode ConvertOrgNotInit = new ErrorCode("ConvertOrgNotInit", ResManager.loadKDString("组织:%1$s没有进行初始设置，不能新增单据",
						"InitConvertHelper_0", "fi-arapcommon"));
				String orgName = "";
				List<DynamicObject> targetBillList = mapEntry.getValue();
				// The organization name for the message is taken from the first bill of the group;
				// an empty group gives an empty name.
				if (!ObjectUtils.isEmpty(targetBillList)) {
					DynamicObject org = targetBillList.get(0).getDynamicObject("org");
					orgName = org.getLocaleString("name").getLocaleValue();
				}
				throw new KDBizException(ConvertOrgNotInit, orgName);
			}
			// 生单后获取汇率信息
			for (DynamicObject targetBill : mapEntry.getValue()) {
				// Runs only after the start-date check has passed, so init is the record of this
				// bill's organization.
				setExchangeRateInfo(targetBill, ruleIsSettingRate);
			}
		}
	}

    /**
     * 生单后获取汇率信息
     * @param targetBill 目标单据数据包
     * @param botpSetRate 是否取botp映射值 true 取botp映射值，false 重新计算
     */
	private void setExchangeRateInfo(DynamicObject targetBill, boolean botpSetRate){
		// 设置本位币
		DynamicObject currency = targetBill.getDynamicObject("currency");
		// The base currency comes from the init record, not from the bill, and overwrites whatever
		// the conversion put there.
		DynamicObject basecurrency = this.getStandardCurrency();
		// Both currencies are required. A missing init record also ends up here, because
		// getStandardCurrency then returns null.
		if (currency == null || basecurrency == null){
			ErrorCode ConvertCurrencyIsNull = new ErrorCode("ConvertCurrencyIsNull", ResManager.loadKDString("结算币别或本位币为空，请检查！",
					"InitConvertHelper_1", "fi-arapcommon"));
			throw new KDBizException(ConvertCurrencyIsNull);
		}
		targetBill.set("basecurrency", basecurrency);

		// A rate table mapped by conversion is kept; only an empty one is replaced by the init
		// record's table.
		if (ObjectUtils.isEmpty(targetBill.get("exratetable"))){
			// 设置汇率表
			targetBill.set("exratetable", this.getExrateTable());
		}
		DynamicObject exratetable = targetBill.getDynamicObject("exratetable");

        // 设置汇率日期默认为当前日期
        if (ObjectUtils.isEmpty(targetBill.get("exratedate"))){
            // Defaults the rate date to the current moment when conversion left it empty.
            targetBill.set("exratedate", new Date());
        }

        Date exrateDate = targetBill.getDate("exratedate");

		// The rate and quotation are recomputed when the rule does not map the rate, when the rate
		// is empty or zero, or when the quotation is empty or "0". With no rate table, nothing is
		// changed.
		String quotation = targetBill.getString("quotation");
		// 汇率
        BigDecimal exchangerate = targetBill.getBigDecimal("exchangerate");
        // 当botp有映射值，且界面上获取的汇率有值 则保留、否则取最新的
		if (exratetable != null && (!botpSetRate || ObjectUtils.isEmpty(exchangerate) ||
				BigDecimal.ZERO.compareTo(exchangerate) == 0 ||
				ObjectUtils.isEmpty(quotation) || quotation.equals("0"))){
			// 汇率设置
			long srcCurrencyId = currency.getLong("id");
			long destCurrencyId = basecurrency.getLong("id");
			// When the source and base currency are the same, the rate is set to 1 even if the
			// rule mapped another value.
			if (srcCurrencyId == destCurrencyId){
				// 同币别，汇率=1
				targetBill.set("exchangerate", BigDecimal.valueOf(1));
			} else {
				// The tuple carries the quotation as item1 and the rate as item2, for the given
				// table, currency pair and date.
				Tuple<String, BigDecimal> tuple = quotationHelper.getExchangeRateMap(exratetable.getLong("id"),
						srcCurrencyId, destCurrencyId, exrateDate);
				// 报价方式无值时取最新的
                if (ObjectUtils.isEmpty(quotation) || quotation.equals("0")){
                    // Only an empty quotation is replaced. Example: the rule maps a rate of 7.1
                    // but the quotation is empty, so the quotation is filled from the table while
                    // 7.1 is kept.
                    targetBill.set("quotation", tuple.item1);
                }
                if (!botpSetRate || ObjectUtils.isEmpty(exchangerate) ||
                        BigDecimal.ZERO.compareTo(exchangerate) == 0){
                    // The rate is overwritten only when the rule does not map it or the mapped
                    // value is empty or zero.
                    targetBill.set("exchangerate", tuple.item2);
                }
			}
		}
	}

	/**
	 * 
	 * 构造器
	 */
	public InitConvertHelper(DynamicObject org, String entity, DynamicObject targetObject, String srcMainTypeName){
        // Single-bill constructor: it makes the same start-date check as the batch constructor,
        // but always treats the rate as mapped, so a non-zero rate from conversion is kept.
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
		if ("ar_init".equals(entity)){
            DynamicObject[] inits = BusinessDataServiceHelper.load(entity,
                getSelectors() + ", policytype.type", new QFilter[]{qFilter});
            if (!ObjectUtils.isEmpty(inits)){
                // A single record is used as it is. With several records, the last one whose
                // policy type is master is chosen, falling back to the first record.
                if (inits.length == 1){
                    init = inits[0];
                }else {
                    for (DynamicObject obj : inits) {
                        DynamicObject policytype = obj.getDynamicObject("policytype");
                        if (policytype != null && "master".equals(policytype.getString("type"))){
                            init = obj;
                        }
                    }
                    if (init == null){
                        init = inits[0];
                    }
                }
            }
        }else {
            // 获取初始化单数据
            init = BusinessDataServiceHelper.loadSingle(entity, getSelectors(), new QFilter[]{qFilter});
        }
		// 若startdate未设置，则不允许生单
		if (ObjectUtils.isEmpty(getStartDate())){
			// Having no init record and having no start date both throw, naming the organization
			// passed in.
			ErrorCode ConvertOrgNotInit = new ErrorCode("ConvertOrgNotInit", ResManager.loadKDString("组织:%1$s没有进行初始设置，不能新增单据",
					"InitConvertHelper_0", "fi-arapcommon"));
			throw new KDBizException(ConvertOrgNotInit, org.getLocaleString("name").getLocaleValue());
		}
		// 生单后获取汇率信息
		setExchangeRateInfo(targetObject, true);
	}

    /**
     * 获取汇率
     * @param exratetableId 汇率表ID
     * @param srcCurrencyId 源币别ID
     * @param destCurrencyId 目标币别ID
     * @param exrateDate 汇率日期
     * @return BigDecimal
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate){
        // Delegates unchanged to getConvertExchangeRate.
        return getConvertExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
    }

    /**
     * 获取汇率
     * @param exratetableId 汇率表ID
     * @param srcCurrencyId 源币别ID
     * @param destCurrencyId 目标币别ID
     * @param exrateDate 汇率日期
     * @return BigDecimal
     */
	public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate){
        // Zero is the result in every case where no rate is found.
        BigDecimal exchangeRate = BigDecimal.ZERO;

        // A null date means the current date's rate.
        if (exrateDate == null){
            exrateDate = new Date();
        }

        // Missing or zero currency ids, and equal ids, return zero rather than one, unlike
        // setExchangeRateInfo, which uses 1 for equal currencies.
        if (srcCurrencyId == null || srcCurrencyId == 0 || destCurrencyId == null || destCurrencyId == 0 ||
            srcCurrencyId.compareTo(destCurrencyId) == 0){
            return exchangeRate;
        }

        // The map's exchangeRate entry is cast to BigDecimal; a null map or a null entry keeps
        // zero.
        Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(
                exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
        if (exrateMap != null){
            Object rate = exrateMap.get("exchangeRate");
            if (rate != null){
                exchangeRate = (BigDecimal) rate;
            }
        }
        return exchangeRate;
    }

	/**
	 * Fields read from the init record. The ar_init queries append policytype.type to this list.
	 */
	private String getSelectors(){
		final List<String> selectors = new ArrayList<>();
		selectors.add("id");
		selectors.add("org");
		selectors.add("standardcurrency");
		selectors.add("exratetable");
		selectors.add("isfinishinit");
		selectors.add("startdate");
		
		return String.join(",", selectors);

	}

	/**
	 * 获取初始化启用日期(startdate字段)
	 */
	public final Date getStartDate(){
		
		if (init == null){
			return null;
		}
		Date startDate = init.getDate("startdate");
		// The start date is normalized to 00:00:00 of its day, so a stored time of day is dropped.
		return startDate == null ? null : getDataFormat(startDate, true);
	}

    /**
     * Sets the time to 00:00:00 when start is true and to 23:59:59 otherwise. It does this by
     * formatting the date as yyyy-MM-dd, appending the time and parsing it back in the default
     * time zone. For example, a value at 14:20 becomes 00:00:00 or 23:59:59 of the same day.
     */
    public static Date getDataFormat(Date startDate, boolean start) {
        String time = " 23:59:59";
        if (start) {
            time = " 00:00:00";
        }
        Date parse = startDate;
        try {
            parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                new SimpleDateFormat("yyyy-MM-dd").format(startDate) + time);
        } catch (ParseException ex) {
            // A parse failure is rethrown as a system-error KDException.
            throw new KDException(ex, BosErrorCode.systemError);
        }
        return parse;
    }
    /**
	 * 获取初始化(本位币)数据
	 */
	public final DynamicObject getStandardCurrency(){
		
		// Returns null when no init record was loaded.
		if (init == null){
			return null;
		}
		return init.getDynamicObject("standardcurrency");
	}

	/**
	 * 获取初始化(汇率)数据
	 */
	public final DynamicObject getExrateTable(){
		
		if (init == null){
			return null;
		}
		return init.getDynamicObject("exratetable");
	}

	/**
	 * 获取初始化是否完成初始化数据
	 */
	public final boolean isFinishInit(){
		
		// False when no record was loaded; otherwise the record's isfinishinit flag.
		if (init == null){
			return false;
		}
		return init.getBoolean("isfinishinit");
	}
	/**
	 * 判断期初是否设置
	 */
	public final boolean isFinishSetting(){
		
		if (init == null){
			return false;
		}
		// Checks the raw startdate field, so it agrees with whether getStartDate returns non-null.
		return init.getDate("startdate") != null;
	}


	/**
	 * 传递币别汇率
	 */
	public static void checkExRate(ConvertRuleElement cre, DynamicObject targetObj){
		// Acts only when the target rate is exactly one by compareTo, so 1 and 1.00 both qualify.
		// A null or empty rate, or any other value, returns at once.
		BigDecimal targetExRate = (BigDecimal) targetObj.get("exchangerate");
		if (ObjectUtils.isEmpty(targetExRate)){
			return;
		}
		if (BigDecimal.ONE.compareTo(targetExRate) != 0){
			return;
		}
		FieldMapPolicy fmp = cre.getFieldMapPolicy();
		List<FieldMapItem> fmis = fmp.getFieldMaps();
		// Each field map that targets exchangerate and has no source field resets the rate to
		// zero. A mapped source leaves the 1 in place.
		for (FieldMapItem fmi : fmis) {
			if ("exchangerate".equals(fmi.getTargetFieldKey())){
				String sourceFieldKey = fmi.getSourceFieldKey();
				if (StringUtils.isEmpty(sourceFieldKey)){
					// 只有没有映射的时候才置零，让单据体获取原始单据的汇率
					targetObj.set("exchangerate", BigDecimal.ZERO);
				}
			}
		}
	}

	/**
	 * 
	 *  计算转换率
	 * 
	 * @param materialId 物料id
	 * @param srcUnitId 源单位Id
	 * @param desUnitId 目标单位Id
	 * @return 转换率
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId){
		// The result starts at one and stays one when the units are equal or no usable conversion
		// exists in either direction.
		BigDecimal unitRate = BigDecimal.ONE; // 换算率
		// 基本单位与单据上的单位相等，则转换率=1
		if (srcUnitId.equals(desUnitId)){
			return unitRate;
		}
		// 先正向获取
		DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		// The forward conversion gives numerator over denominator at 10 decimals, rounded half up;
		// a numerator of 12 and a denominator of 1 give 12.
		if (!ObjectUtils.isEmpty(muConv1) && muConv1.getInt("numerator") != 0){
			unitRate = muConv1.getBigDecimal("numerator").divide(muConv1.getBigDecimal("denominator"), 10,
					RoundingMode.HALF_UP);
		}else{
			// 再反方向获取
			DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
			// The reverse conversion inverts the ratio: the same record read backwards gives 1 /
			// 12 = 0.0833333333.
			if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0){
				unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10,
						RoundingMode.HALF_UP);
			}
		}
		if (unitRate == null){
			unitRate = BigDecimal.ONE;
		}
		return unitRate;
	}

	/**
	 * 计算基本数量
	 * 
	 * @param quantity 数量
	 * @param convertRate 转换率
	 * @param baseUnit 基本单位
	 * @return 基本数量
	 */
	public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal convertRate, DynamicObject baseUnit){
		// A null or zero rate is treated as one, so the quantity passes through unchanged.
		if (convertRate == null || convertRate.compareTo(BigDecimal.ZERO) == 0){
			convertRate = BigDecimal.ONE;
		}
		// 默认精度
		int precisionaccount = 4;
		// Without a base unit, the product is set to 10 decimals with rounding mode 4, which is
		// BigDecimal.ROUND_HALF_UP.
		int precision = 10;
		// 没有基本单位，按默认精度
		if (baseUnit == null){
			return quantity.multiply(convertRate).setScale(precision, precisionaccount);
		}
		// 舍入方式
		precisionaccount = baseUnit.getInt("precisionaccount");
		// 数量小数位数
		precision = baseUnit.getInt("precision");
		BigDecimal baseunitqty;
		// The unit's precisionaccount picks the rounding: 2 truncates, 3 rounds away from zero,
		// and any other value rounds half up. Example: 3 × 0.3333333333 = 0.9999999999 at
		// precision 2 gives 0.99, 1.00 and 1.00 respectively.
		if (precisionaccount == 2){
			baseunitqty = quantity.multiply(convertRate).setScale(precision, BigDecimal.ROUND_DOWN);
		}else if (precisionaccount == 3){
			baseunitqty = quantity.multiply(convertRate).setScale(precision, BigDecimal.ROUND_UP);
		}else{
			baseunitqty = quantity.multiply(convertRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
		return baseunitqty;
	}
}
