/*
 * Resolves AR/AP service implementations by name. A static map, filled once during class
 * initialization, links each service name to an implementation class name. The typed getters look
 * a name up, instantiate the class through TypesContainer and cast the result to the requested
 * interface. Every getter except getPushBillService goes through getService, which wraps the
 * instance in an ArApServiceProxy; push services are returned unwrapped. An unknown name throws a
 * RuntimeException carrying the name, and nothing is cached, so each call instantiates again.
 */
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.api.settle.IUnSettleService;
import kd.fi.arapcommon.api.settle.IUpdateSettleDateService;
import kd.fi.arapcommon.api.verify.IVerifyService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.ArApServiceProxy;

public class ArApServiceAPIFactory {

	/**
	 * Keys from ServiceNameEnum, ApInvoiceServiceEnum and VerifyRelationEnum share this one map,
	 * so two enum values with the same string would let the later put replace the earlier mapping.
	 * Only the static block writes to it.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		// 结算服务
		serviceMap.put(ServiceNameEnum.APPAYSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl");
		// Class names are only strings here and are loaded at lookup time, so a misspelled name
		// fails when that service is first requested, not when this class initializes.
		serviceMap.put(ServiceNameEnum.APSELFSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApSelfSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.PAYSELFSETTLE.getValue(),
				"kd.fi.ap.mservice.api.settle.PaySelfSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.APARSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApArSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.PAYRECSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.PayRecSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.ARRECSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArRecSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.ARSELFSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArSelfSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.RECSELFSETTLE.getValue(),
				"kd.fi.ar.mservice.api.settle.RecSelfSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.ARAPSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArApSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.RECPAYSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.RecPaySettleServiceImpl");
		serviceMap.put(ServiceNameEnum.APUPDATESETTLEDATE.getValue(),
				"kd.fi.ap.mservice.api.settle.ApUpdateSettleDateServiceImpl");
		serviceMap.put(ServiceNameEnum.ARUPDATESETTLEDATE.getValue(),
				"kd.fi.ar.mservice.api.settle.ArUpdateSettleDateServiceImpl");

		// 推单服务
		serviceMap.put(ServiceNameEnum.PUSHFINAP.getValue(), "kd.fi.ap.mservice.api.push.PushFinApBillServiceImpl");
		serviceMap.put(ServiceNameEnum.PUSHBUSAP.getValue(), "kd.fi.ap.mservice.api.push.PushBusApBillServiceImpl");
		serviceMap.put(ServiceNameEnum.BUSAPWOFF.getValue(), "kd.fi.ap.mservice.api.push.BusBillWoffServiceImpl");
		serviceMap.put(ServiceNameEnum.PUSHBUSAR.getValue(), "kd.fi.ar.mservice.api.push.PushBusArBillServiceImpl");
		serviceMap.put(ServiceNameEnum.PUSHFINAR.getValue(), "kd.fi.ar.mservice.api.push.PushFinArBillServiceImpl");
		// The AP and AR write-off push entries share a simple class name and differ only by
		// package, so the full name matters when editing these strings.
		serviceMap.put(ServiceNameEnum.BUSARWOFF.getValue(), "kd.fi.ar.mservice.api.push.BusBillWoffServiceImpl");

		// 结转服务
		serviceMap.put(ServiceNameEnum.FINARTRANSFER.getValue(),
				"kd.fi.ar.mservice.api.push.FinArTransferServiceImpl");
		serviceMap.put(ServiceNameEnum.FINAPTRANSFER.getValue(),
				"kd.fi.ap.mservice.api.push.FinApTransferServiceImpl");

		// 反结算服务
		serviceMap.put(ServiceNameEnum.ARUNSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArUnSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.APUNSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApUnSettleServiceImpl");

		serviceMap.put(ServiceNameEnum.PUSHFINADJUSTAP.getValue(),
				"kd.fi.ap.mservice.api.push.FinApAdjustServiceImpl");
		serviceMap.put(ServiceNameEnum.PUSHFINADJUSTAR.getValue(),
				"kd.fi.ar.mservice.api.push.FinArAdjustServiceImpl");
		serviceMap.put(ServiceNameEnum.INVOICESIGN.getValue(), "kd.fi.ap.mservice.api.push.InvoiceSignServiceImpl");

		// 冲销服务
		serviceMap.put(ServiceNameEnum.FINAPWRITEOFF.getValue(),
				"kd.fi.ap.mservice.api.writeoff.ApWriteOffServiceImpl");
		serviceMap.put(ServiceNameEnum.FINARWRITEOFF.getValue(),
				"kd.fi.ar.mservice.api.writeoff.ArWriteOffServiceImpl");
		serviceMap.put(ServiceNameEnum.REVCFMWRITEOFF.getValue(),
				"kd.fi.ar.mservice.api.writeoff.RevcfmWriteOffServiceImpl");

		serviceMap.put(ServiceNameEnum.ARPAYSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArPaySettleServiceImpl");
		serviceMap.put(ServiceNameEnum.APRECSETTLE.getValue(), "kd.fi.ap.mservice.api.settle.ApRecSettleServiceImpl");
		serviceMap.put(ServiceNameEnum.ARRECCLAIMSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArRecClaimSettleServiceImpl");

		// 发票服务
		serviceMap.put(ApInvoiceServiceEnum.NOSRCCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.NoSrcCollectInvServiceImpl");
		// Invoice services use ApInvoiceServiceEnum keys and point into business packages rather
		// than mservice.api, but go through the same lookup.
		serviceMap.put(ApInvoiceServiceEnum.FINAPCOLLECT.getValue(), "kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl");
		serviceMap.put(ApInvoiceServiceEnum.ASSGININVOICE.getValue(), "kd.fi.ap.business.invoice.InvoiceAssignService");
		serviceMap.put(ApInvoiceServiceEnum.INVOCIEADJUST.getValue(), "kd.fi.ap.business.invoice.InvoiceAdjustDiffService");
		serviceMap.put(ApInvoiceServiceEnum.SYNATTACHMENT.getValue(), "kd.fi.ap.business.invoice.InvoiceSynAttachmentService");

		// 核销服务
		serviceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.api.verify.ApPurInVerifyServiceImpl");
		// These verify relation keys are what getVerifyService expects; a relation with no entry
		// here makes that getter throw.
		serviceMap.put(VerifyRelationEnum.APPURRETURN.getValue(),
				"kd.fi.ap.mservice.api.verify.ApPurOutVerifyServiceImpl");
		serviceMap.put(VerifyRelationEnum.APPURRECED.getValue(),
				"kd.fi.ap.mservice.api.verify.ApPurRecedAutoVerifyServiceImpl");
		serviceMap.put(VerifyRelationEnum.APOMIN.getValue(),
				"kd.fi.ap.mservice.api.verify.ApOminAutoVerifyServiceImpl");
		serviceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(),
				"kd.fi.ap.mservice.api.verify.ApOmiReturnAutoVerifyServiceImpl");
		serviceMap.put(VerifyRelationEnum.ARSALOUT.getValue(),
				"kd.fi.ar.mservice.api.verify.ArSaloutVerifyServiceImpl");
		serviceMap.put(VerifyRelationEnum.ARSALRETURN.getValue(),
				"kd.fi.ar.mservice.api.verify.ArSaloutReturnVerifyServiceImpl");
	}

	/**
	 * 获取结算服务的实现类
	 */
	public static ISettleService getSettleService(String serviceName) {
		// The cast is the only type check, since nothing in the map ties a name to an interface; a
		// name from another group fails here with ClassCastException unless the returned object
		// also implements ISettleService.
		return (ISettleService) getService(serviceName);
	}
	
	/**
	 * 获取核销服务的实现类
	 */
	public static IVerifyService getVerifyService(String serviceName) {
		// Same lookup as getSettleService, with the name expected to be a VerifyRelationEnum
		// value.
		return (IVerifyService) getService(serviceName);
	}

	/**
	 * 获取结算日期更新服务的实现类
	 */
	public static IUpdateSettleDateService getUpdateSettleDateService(String serviceName) {
		return (IUpdateSettleDateService) getService(serviceName);
	}

	/**
	 * 获取推单服务的实现类
	 */
	public static IPushBillService getPushBillService(String serviceName) {
		// Repeats getService's lookup instead of calling it, so push services skip the
		// ArApServiceProxy wrapper and are used directly.
		String className = serviceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(String.format(
					ResManager.loadKDString("%s对应的服务实现未找到", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
		}
		return (IPushBillService) TypesContainer.createInstance(className);
	}

	/**
	 * 获取反结算服务的实现类
	 */
	public static IUnSettleService getUnSettleService(String serviceName) {
		// The unsettle implementations are reached through the proxy, like the other settle
		// services.
		return (IUnSettleService) getService(serviceName);
	}

	/**
	 * 按服务名称创建服务实现，并通过代理返回
	 */
	public static <T> T getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			// The message key is shared with getPushBillService, and the service name is formatted
			// in so the missing mapping can be identified.
			throw new RuntimeException(String.format(
					ResManager.loadKDString("%s对应的服务实现未找到", "SettleServiceFactory_0", "fi-arapcommon"), serviceName));
		}
		// The proxy receives both the new instance and the service name; the unchecked cast to T
		// means a type mismatch surfaces only where the caller assigns or casts the result.
		return (T) new ArApServiceProxy(TypesContainer.createInstance(className), serviceName).createObj();
	}

}
