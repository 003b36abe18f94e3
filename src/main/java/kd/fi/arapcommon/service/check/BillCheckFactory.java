/*
 * Creates a bill-check service by reflection: the class named by plugin is loaded, its constructor
 * taking (String, IDataModel) is called with entityKey and model, and the new object is cast to
 * IBillCheck.
 */
package kd.fi.arapcommon.service.check;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillCheckFactory {
    private static final Log logger = LogFactory.getLog(BillCheckFactory.class);

    /**
     * 单据检查服务工厂
     * @param plugin  检查实现类的类名
     */
    public static IBillCheck getService(String plugin, String entityKey, IDataModel model) {
        try {
            Class<?> clazz = Class.forName(plugin);
            // Only a public constructor with exactly these two parameter types is found; a missing
            // class or constructor becomes a KDBizException whose message carries the plugin name.
            Constructor<?> constructor = clazz.getConstructor(String.class, IDataModel.class);
            return (IBillCheck) constructor.newInstance(entityKey, model);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到", "GlImportFactory_0", "fi-arapcommon", plugin)));
        } catch (Exception e) {
            // Any other failure is logged and rethrown as a system error, including a constructor
            // that throws or an object that is not an IBillCheck.
            logger.error("---billcheck.newInstance---", e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
