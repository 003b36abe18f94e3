/*
 * Validates and normalizes one imported bill row held in a map, throwing an Exception with a
 * localized message at the first rule a field breaks. beforeImportData stores the row in data; the
 * check methods then read it, write default values back into it or into an entry row, and add a
 * "basecurrency" JSON object once the organization is resolved. Organization checks must run
 * before any code that needs orgId, init or the currency fields, because those fields are set as
 * side effects of organization lookups. Looked-up base data is cached in cachedF7 for the life of
 * the instance, keyed by entity name in the two-argument checkExist and by field key in the other
 * lookups.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 导入处理抽象类
 * 
 */

public abstract class ArapAbstractImport implements IImportPlugin {
	/**
	 * The current row. Every header check reads and writes this map, so beforeImportData must set
	 * it before any check runs.
	 */
	protected Map<String, Object> data = null;
	protected String importtype = null;
	/**
	 * The outer key is an entity name or a field key, depending on which lookup filled it. The
	 * inner key is the number given in the import and the value is the loaded object; the
	 * two-argument checkExist also stores null for numbers it did not find.
	 */
	protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<String, Map<String, DynamicObject>>();
	/**
	 * Overwritten by every organization lookup, including checkExistOrg calls for fields other
	 * than "org", so it holds the last organization resolved.
	 */
	protected long orgId = 0;
	protected InitHelper init = null;
	/**
	 * Set to the base currency by checkOrgNew(String), and replaced by the loaded object whenever
	 * the three-argument checkExist resolves the "currency" field.
	 */
	protected DynamicObject currency = null;
	protected DynamicObject baseCurrency = null;// 本币
	protected long baseCurrencyId = 0;
	/**
	 * Stays 2 until an organization check reads amtprecision from the standard currency.
	 */
	protected int baseCurrencyPrecision = 2;
	/**
	 * Initialization start date of each organization, keyed by organization id and filled by
	 * cachedMainOrg.
	 */
	protected Map<Long, Date> cachedDate = new HashMap<Long, Date>();

	public ArapAbstractImport() {
		super();
	}

	/**
	 * Empty in this class.
	 */
	public void init(Map<String, Object> params) {}

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		// Saves the row so that the header checks, which take no map argument, can reach it.
		this.data = data;
		// A missing "importtype" option leaves this field null.
		this.importtype = (String) option.get("importtype");
		return IImportPlugin.super.beforeImportData(data, option, importlogs);
	}

	/**
	 * 组织，初始化，币别处理
	 * 
	 * @throws Exception
	 */
	protected void checkOrg() throws Exception {
		// 组织处理
		JSONObject value = (JSONObject) data.get("org");
		// A missing org field fails here; a number that is present but unknown fails on the next
		// check.
		if (value == null)
			throw new Exception(ResManager.loadKDString("应付组织不能为空！", "ArapAbstractImport_0", "fi-arapcommon"));
		String number = (String) value.get("number");
		// Uses the cache keyed by entity name, so after this call cachedF7 holds "bos_org" and the
		// get below finds the object.
		if (!checkExist("bos_org", number))
			throw new Exception(ResManager.loadKDString("应付组织编码不存在！", "ArapAbstractImport_1", "fi-arapcommon"));
		orgId = cachedF7.get("bos_org").get(number).getLong("id");
		// 组织初始化处理
		init = new InitHelper(orgId, "ap_init");
		// A missing start date means the organization has no payable initialization. An
		// organization that has already finished initialization is refused as well, so import only
		// works while initialization is open.
		if (init == null || init.getStartDate() == null) {
			throw new Exception(ResManager.loadKDString("应付组织尚未进行初始设置，不能导入数据！", "ArapAbstractImport_2", "fi-arapcommon"));
		} else if (init.isFinishInit()) {
			throw new Exception(ResManager.loadKDString("应付组织已经结束初始化，不能导入数据！", "ArapAbstractImport_3", "fi-arapcommon"));
		} else {
			// 币别默认本位币
			DynamicObject baseCurrency = init.getStandardCurrency();
			baseCurrencyId = baseCurrency.getLong("id");
			baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
			JSONObject jsonBaseCurrency = new JSONObject();
			jsonBaseCurrency.put("number", baseCurrency.get("number"));
			// Written as a JSON object holding only a number, the same shape the F7 checks read
			// from other fields.
			data.put("basecurrency", jsonBaseCurrency);
		}
	}

	/**
	 * Runs the same steps as checkOrg, except that an organization that has finished
	 * initialization is accepted.
	 */
	protected void checkOrgNew() throws Exception {
		// 组织处理
		JSONObject value = (JSONObject) data.get("org");
		if (value == null)
			throw new Exception(ResManager.loadKDString("应付组织不能为空！", "ArapAbstractImport_0", "fi-arapcommon"));
		String number = (String) value.get("number");
		if (!checkExist("bos_org", number))
			throw new Exception(ResManager.loadKDString("应付组织编码不存在！", "ArapAbstractImport_1", "fi-arapcommon"));
		orgId = cachedF7.get("bos_org").get(number).getLong("id");
		// 组织初始化处理
		init = new InitHelper(orgId, "ap_init");
		if (init == null || init.getStartDate() == null) {
			throw new Exception(ResManager.loadKDString("应付组织尚未进行初始设置，不能导入数据！", "ArapAbstractImport_2", "fi-arapcommon"));
		} else {
			// 币别默认本位币
			DynamicObject baseCurrency = init.getStandardCurrency();
			baseCurrencyId = baseCurrency.getLong("id");
			baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
			JSONObject jsonBaseCurrency = new JSONObject();
			jsonBaseCurrency.put("number", baseCurrency.get("number"));
			data.put("basecurrency", jsonBaseCurrency);
		}
	}

	/**
	 * Returns zero for null and the same instance for a BigDecimal. Any other value is parsed from
	 * toString, so a non-numeric value throws NumberFormatException; for example Integer 5 becomes
	 * 5, and "12.30" keeps scale 2.
	 */
	protected BigDecimal parseBigDecimal(Object value) {
		if (value == null)
			return BigDecimal.ZERO;
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		return new BigDecimal(value.toString());
	}

	/**
	 * 字符串长度校验
	 * 
	 * @param value
	 * @param length
	 * @return
	 */
	protected boolean checkLength(String value, int length) {
		// A true result means the value is too long: with length 3, "abcd" gives true and "abc"
		// gives false. The value must not be null.
		return value.length() > length;
	}

	/**
	 * 校验基础资料、组织是否存在
	 * 
	 * @param entityName
	 * @param number
	 * @return
	 */
	protected boolean checkExist(String entityName, String number) {
		// Checking containsKey lets a cached miss, stored as null, return false without running
		// another query.
		if (cachedF7.get(entityName) != null && cachedF7.get(entityName).containsKey(number)) {
			return cachedF7.get(entityName).get(number) != null;
		} else {
			QFilter[] filters = {new QFilter("number", "=", number)};
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", filters);
			boolean exist = obj != null;

			Map<String, DynamicObject> entityCache = cachedF7.get(entityName);
			if (entityCache == null) {
				entityCache = new HashMap<>();
				cachedF7.put(entityName, entityCache);
			}
			// The result is stored even when it is null, so the same unknown number is queried
			// only once per instance.
			entityCache.put(number, obj);
			return exist;
		}
	}

	/**
	 * 字段不为空，校验
	 * 
	 * @param key
	 * @param title
	 * @throws Exception
	 */
	protected void checkNull(String key, String title) throws Exception {
		// An absent key and a key mapped to null both fail.
		Object value = data.get(key);
		if (value == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
	}

	/**
	 * 本期、启用日期校验
	 * 
	 * @param key
	 * @param title
	 * @throws Exception
	 */
	protected void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue) throws Exception {
		String strValue = (String) data.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Dates arrive as yyyy-MM-dd strings; a string that SimpleDateFormat cannot parse throws
		// ParseException.
		Date value = strValue == null ? null : df.parse(strValue);
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		// min is inclusive and max is exclusive: a value equal to min passes, and a value equal to
		// max is rejected.
		if (min != null && value != null && value.compareTo(min) < 0)
			throw new Exception(String.format(ResManager.loadKDString("%1$s不能小于当前日期：%2$s！", "ArapAbstractImport_5", "fi-arapcommon"), title, df.format(min)));
		if (max != null && value != null && value.compareTo(max) >= 0)
			throw new Exception(String.format(ResManager.loadKDString("%1$s不能大于等于启用日期：%2$s！", "ArapAbstractImport_6", "fi-arapcommon"), title, df.format(max)));
		// The default is stored as a Date, not as a yyyy-MM-dd string, so later code reading this
		// key may see either type.
		if (value == null && defaultValue != null)
			data.put(key, defaultValue);
	}

	
	/**
	 * Always reads "duedate" and "bizdate" from data; key is not read, and title only fills the
	 * message. A missing due date or business date is not checked, and a due date equal to the
	 * business date passes.
	 */
	protected void checkDateCompare(String key, String title) throws Exception {
		// 到期日期校验，到期日期可以为空，为空不校验
		String bizdateValue = (String) data.get("bizdate");
		String strValue = (String) data.get("duedate");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		if (strValue != null) {
			Date value = df.parse(strValue);// 到期日期
			// bizdate is parsed only when a due date exists, so a malformed bizdate is not
			// detected here if duedate is absent.
			Date bizdate = bizdateValue == null ? null : df.parse(bizdateValue);// 单据日期
			// 到期日期不能小于单据日期
			if (bizdate != null && DateUtils.compareTo(value, bizdate) < 0) {
				throw new Exception(String.format(ResManager.loadKDString("%1$s不能小于单据日期：%2$s！", "ArapAbstractImport_7", "fi-arapcommon"), title, df.format(bizdate)));
			}
		}
	}

	/**
	 * 枚举值校验
	 * 
	 * @param key
	 * @param title
	 * @param required
	 * @param enums
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue) throws Exception {
		// Matching against enums is exact and case-sensitive.
		String value = (String) data.get(key);
		// Unlike checkText, a default does not satisfy required, so a required field with a
		// default still throws when it is absent.
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}
			// For example, with enums {"A","B"} the value "a" fails.
			if (!hit)
				throw new Exception(String.format(ResManager.loadKDString("%1$s输入值%2$s不存在！", "ArapAbstractImport_8", "fi-arapcommon"), title, value));
		}
		// The default is written without being checked against enums.
		if (value == null && defaultValue != null)
			data.put(key, defaultValue);
	}

	/**
	 * F7 简单校验，未处理状态
	 * 
	 * @param key 字段名称
	 * @param title 显示名称
	 * @param required 是否必录
	 * @param defaultValue 默认值
	 * @throws Exception
	 */
	protected void checkF7(String key, String title, boolean required, String defaultValue) throws Exception {
		// No lookup is made; this method checks only presence and fills in the default.
		JSONObject value = (JSONObject) data.get(key);
		// required takes precedence over defaultValue here, unlike in the five-argument checkF7.
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			// The default becomes {"number": defaultValue}, the same shape as a supplied F7 field.
			value.put("number", defaultValue);
			data.put(key, value);
		}
	}

	/**
	 * 文本简单校验
	 * 
	 * @param key
	 * @param title
	 * @param required
	 * @param length
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkText(String key, String title, boolean required, int length, String defaultValue) throws Exception {
		String value = (String) data.get(key);
		// A default counts as a value for required.
		if (required && value == null && defaultValue == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		// The default is written without a length check. A supplied value is checked: with length
		// 10, an 11-character value throws and a 10-character value passes.
		if (value == null && defaultValue != null)
			data.put(key, defaultValue);
		else if (value != null && value.length() > length)
			throw new Exception(String.format(ResManager.loadKDString("%1$s大于最大长度%2$s！", "ArapAbstractImport_10", "fi-arapcommon"), title, length));
	}

	/**
	 * （分录）字段非空校验
	 * 
	 * @param key
	 * @param title
	 * @param entry
	 * @param seq
	 * @throws Exception
	 */
	protected void checkEntryNull(String key, String title, JSONObject entry, int seq) throws Exception {
		Object value = entry.get(key);
		if (value == null)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能为空！", "ArapAbstractImport_11", "fi-arapcommon"), seq + 1, title));
	}

	/**
	 * （分录）日期字段校验
	 * 
	 * @param key
	 * @param title
	 * @param entry
	 * @param seq
	 * @param required
	 * @param min
	 * @param max
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEntryDate(String key, String title, JSONObject entry, int seq, boolean required, Date min, Date max, Date defaultValue)
			throws Exception {
		String strValue = (String) entry.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date value = strValue == null ? null : df.parse(strValue);
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能为空！", "ArapAbstractImport_11", "fi-arapcommon"), seq + 1, title));
		if (min != null && value != null && value.compareTo(min) < 0)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能小于日期%3$s！", "ArapAbstractImport_12", "fi-arapcommon"), seq + 1, title, df.format(min)));
		// Unlike the header checkDate, max is inclusive here: a value equal to max passes and only
		// a later date fails.
		if (max != null && value != null && value.compareTo(max) > 0)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能大于日期%3$s！", "ArapAbstractImport_13", "fi-arapcommon"), seq + 1, title, df.format(max)));
		if (value == null && defaultValue != null)
			entry.put(key, defaultValue);
	}

	/**
	 * （分录）枚举型字段校验
	 * 
	 * @param key
	 * @param title
	 * @param entry
	 * @param seq
	 * @param required
	 * @param enums
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEntryEnum(String key, String title, JSONObject entry, int seq, boolean required, String[] enums, String defaultValue) throws Exception {
		String value = (String) entry.get(key);
		// As in checkEnum, a default does not satisfy required.
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能为空！", "ArapAbstractImport_11", "fi-arapcommon"), seq + 1, title));
		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}
			if (!hit)
				throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s输入值%3$s不存在！", "ArapAbstractImport_14", "fi-arapcommon"), seq + 1, title, value));
		}
		if (value == null && defaultValue != null)
			entry.put(key, defaultValue);
	}

	/**
	 * （分录）基础资料简单校验
	 * 
	 * @param key
	 * @param title
	 * @param entry
	 * @param seq
	 * @param required
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEntryF7(String key, String title, JSONObject entry, int seq, boolean required, String defaultValue) throws Exception {
		JSONObject value = (JSONObject) entry.get(key);
		// This message carries no row number, unlike the other entry checks.
		if (required && value == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			entry.put(key, value);
		}
	}

	/**
	 * （分录）金额赋默认值
	 * 
	 * @param row
	 * @param key
	 * @return
	 */
	protected BigDecimal getEntryBigDecimal(JSONObject row, String key) {
		// Uses the same conversion as parseBigDecimal, applied to one entry row.
		Object value = row.get(key);
		if (value == null)
			return BigDecimal.ZERO;
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		return new BigDecimal(value.toString());
	}

	/**
	 * 金额赋默认值
	 * 
	 * @param key
	 * @return
	 */
	protected BigDecimal getBigDecimal(String key) {
		// Uses the same conversion as parseBigDecimal, reading the header row.
		Object value = data.get(key);
		if (value == null)
			return BigDecimal.ZERO;
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		return new BigDecimal(value.toString());
	}

	/**
	 * 基础资料校验
	 * 
	 * @param entityName
	 * @param key
	 * @param title
	 * @param required 是否必录
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkF7(String entityName, String key, String title, boolean required, String defaultValue) throws Exception {
		JSONObject value = (JSONObject) data.get(key);
		// A default satisfies required.
		if (required && value == null && defaultValue == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		// The default number is stored without an existence check; only a supplied number is
		// looked up.
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		} else if (value != null) {
			String number = value.getString("number");
			// The lookup caches under the field key, not the entity name, so two fields of the
			// same entity keep separate caches.
			if (!checkExist(entityName, number, key))
				throw new Exception(String.format(ResManager.loadKDString("%s编码不存在！", "ArapAbstractImport_15", "fi-arapcommon"), title));
		}
	}

	/**
	 * 基础资料校验
	 * 
	 * @param entityName
	 * @param number
	 * @param key
	 * @return
	 */
	protected boolean checkExist(String entityName, String number, String key) {
		// Keyed by field key. A new map is added to cachedF7 only after a successful lookup.
		Map<String, DynamicObject> objMap = cachedF7.get(key);
		if (objMap == null)
			objMap = new HashMap<>();
		if (objMap.get(number) != null) {
			if ("currency".equals(key)) {// 币别处理
				currency = objMap.get(number);
			}
			return objMap.get(number) != null;
		} else {
			DynamicObject obj = null;
			// Operators are matched on operatornumber rather than number.
			if ("bd_operator".equals(entityName)) {
				QFilter[] filters = {new QFilter("operatornumber", "=", number)};
				obj = BusinessDataServiceHelper.loadSingle(entityName, "id,operatornumber,name", filters);
			} else {
				QFilter[] filters = {new QFilter("number", "=", number)};
				obj = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name", filters);
			}

			// Misses are not cached, so the same unknown number is queried again on each call.
			if (obj == null)
				return false;
			// currency is set here and on a cache hit alike, so it replaces the base currency set
			// by checkOrgNew(String) on every row.
			if ("currency".equals(key)) {// 币别处理
				currency = obj;
			}
			objMap.put(number, obj);
			cachedF7.put(key, objMap);
			return true;
		}
	}

	/**
	 * 组织属性校验 1、简单校验（注意初始化没有处理）；
	 * 
	 * @param functional
	 * @param key
	 * @param title
	 * @param required
	 * @param defaultValue
	 * @throws Exception
	 */
	protected String checkOrgF7(String functional, String key, String title, boolean required, String defaultValue) throws Exception {
		JSONObject value = (JSONObject) data.get(key);
		if (required && value == null && defaultValue == null)
			throw new Exception(String.format(ResManager.loadKDString("%s不能为空！", "ArapAbstractImport_4", "fi-arapcommon"), title));
		// Returns the number only when a value was supplied and accepted; it returns null when the
		// field is absent, even if a default was filled in.
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		} else if (value != null) {
			String number = value.getString("number");
			// functional names one of the role flags loaded by checkExistOrg, and an empty
			// functional accepts any existing organization. This call also sets orgId to this
			// organization, even when key is not "org".
			if (!checkExistOrg(functional, number, key))
				throw new Exception(String.format(ResManager.loadKDString("%s编码不存在！", "ArapAbstractImport_15", "fi-arapcommon"), title));
			return number;
		}
		return null;
	}

	protected void checkOrgNew(String functional) throws Exception {
		// 组织处理
		JSONObject value = (JSONObject) data.get("org");
		// The receivable variant reads the same "org" field but checks the organization's role and
		// its "ar_init" initialization.
		if (value == null)
			throw new Exception(ResManager.loadKDString("应收组织不能为空！", "ArapAbstractImport_17", "fi-arapcommon"));
		String number = (String) value.get("number");
		// With key "org", checkExistOrg also runs cachedMainOrg, which throws first if the
		// organization has no initialization record.
		if (!checkExistOrg(functional, number, "org"))
			throw new Exception(ResManager.loadKDString("应收组织编码不存在！", "ArapAbstractImport_18", "fi-arapcommon"));
		// checkExistOrg cached the object under the field key "org", not under "bos_org".
		orgId = cachedF7.get("org").get(number).getLong("id");
		// 组织初始化处理
		init = new InitHelper(orgId, "ar_init");
		if (init == null || init.getStartDate() == null) {
			throw new Exception(ResManager.loadKDString("应收组织尚未进行初始设置，不能导入数据！", "ArapAbstractImport_19", "fi-arapcommon"));
		} else {
			// 币别默认本位币
			DynamicObject baseCurrency = init.getStandardCurrency();
			// Also sets currency, so the base currency serves as the default until a "currency"
			// field is resolved.
			currency = baseCurrency;
			this.baseCurrency = baseCurrency;
			baseCurrencyId = baseCurrency.getLong("id");
			baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
			JSONObject jsonBaseCurrency = new JSONObject();
			jsonBaseCurrency.put("number", baseCurrency.get("number"));
			data.put("basecurrency", jsonBaseCurrency);
		}
	}

	/**
	 * 组织存在性及职能校验，主组织时同时处理初始化信息
	 * 
	 * @param functional
	 * @param number
	 * @param key
	 * @return
	 * @throws Exception
	 */
	protected boolean checkExistOrg(String functional, String number, String key) throws Exception {
		// Keyed by field key, as in the three-argument checkExist.
		Map<String, DynamicObject> objMap = cachedF7.get(key);
		if (objMap == null)
			objMap = new HashMap<>();
		// A cache hit checks the role again, as a lookup does, so an organization that lacks it
		// is refused on every row, not only on the first.
		if (objMap.get(number) != null) {
			// orgId changes on every call whatever the key, so checking another organization field
			// after checkOrgNew(String) leaves orgId pointing at that organization.
			orgId = objMap.get(number).getLong("id");
			if ("org".equals(key)) {
				cachedMainOrg();
			}
			return StringUtils.isEmpty(functional) ? true : objMap.get(number).getBoolean(functional);
		} else {
			QFilter[] filters = {new QFilter("number", "=", number)};
			// Loads the four role flags along with id, number and name, so that functional can be
			// read from the same object.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name,fisaccounting,fisbankroll,fissale,fissettlement", filters);
			if (obj == null)
				return false;
			orgId = obj.getLong("id");
			// Only the main "org" field triggers loading the initialization data.
			if ("org".equals(key)) {
				cachedMainOrg();
			}
			objMap.put(number, obj);
			cachedF7.put(key, objMap);
			return StringUtils.isEmpty(functional) ? true : obj.getBoolean(functional);
		}
	}

	/**
	 * 主组织处理
	 * 
	 * @throws Exception
	 */
	protected void cachedMainOrg() throws Exception {
		// Reads orgId, so it must run after orgId is set. Each call builds a new InitHelper, on
		// cache hits as well.
		init = new InitHelper(orgId, "ar_init");
		if (ObjectUtils.isEmpty(init.getInitId())) {
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			// The error message uses the organization's localized name.
			String orgName = org.getLocaleString("name").getLocaleValue();
			throw new Exception(String.format(ResManager.loadKDString("组织：%1$s 没有进行初始化设置，请维护！", "ArapAbstractImport_20", "fi-arapcommon"), orgName));
		} else {
			Date startDate = init.getStartDate();
			cachedDate.put(orgId, startDate);
			// Sets the baseCurrency field but not baseCurrencyId or baseCurrencyPrecision.
			baseCurrency = init.getStandardCurrency();
			JSONObject jsonBaseCurrency = new JSONObject();
			jsonBaseCurrency.put("number", baseCurrency.get("number"));
			data.put("basecurrency", jsonBaseCurrency);
		}
	}

	/**
	 * （分录）基础资料简单校验
	 * 
	 * @param entityName
	 * @param key
	 * @param title
	 * @param row
	 * @param seq
	 * @param required
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEntryF7(String entityName, String key, String title, JSONObject row, int seq, boolean required, String defaultValue) throws Exception {
		// The entry version of the five-argument checkF7; error messages show seq + 1.
		JSONObject value = (JSONObject) row.get(key);
		if (required && value == null && defaultValue == null)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能为空！", "ArapAbstractImport_11", "fi-arapcommon"), seq + 1, title));
		// As in the header checkF7, defaultValue fills only an absent field; a supplied number is
		// looked up.
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			row.put(key, value);
		} else if (value != null) {
			String number = value.getString("number");
			// The lookup caches under the field key shared with header fields of the same key, so
			// a number resolved on one row is not queried again.
			if (!checkExist(entityName, number, key))
				throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s编码不存在！", "ArapAbstractImport_21", "fi-arapcommon"), seq + 1, title));
		}
	}

	/**
	 * 文本简单校验
	 * 
	 * @param key
	 * @param title
	 * @param row
	 * @param seq
	 * @param required
	 * @param length
	 * @param defaultValue
	 * @throws Exception
	 */
	protected void checkEntryText(String key, String title, JSONObject row, int seq, boolean required, int length, String defaultValue) throws Exception {
		String value = (String) row.get(key);
		// A default satisfies required.
		if (required && value == null && defaultValue == null)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s不能为空！", "ArapAbstractImport_11", "fi-arapcommon"), seq + 1, title));
		// The default is written without a length check. With length 5, a 6-character value at seq
		// 2 reports row 3.
		if (value == null && defaultValue != null)
			row.put(key, defaultValue);
		else if (value != null && value.length() > length)
			throw new Exception(String.format(ResManager.loadKDString("第%1$s行分录，%2$s大于最大长度%3$s！", "ArapAbstractImport_9", "fi-arapcommon"), seq + 1, title, length));
	}

}
