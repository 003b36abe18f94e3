// Stand-in for the platform's conversion (push) service (made for this stand-in, not a platform
// API). push runs a rule on source bills the way the platform does: it creates the rule's plug-ins
// and hands them rule, entity types and option, calls initVariable, builds one target bill per
// source bill from the field maps (head, and one target row per source row of each mapped entry),
// gives targets and rows ids at once, records the BOTP links source row -> target row (source bill
// -> target bill when no entry is mapped), calls afterConvert with the targets and saves them when
// the rule auto-saves. Rules are registered in code or read from the classpath file botp/<id>.json.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class ConvertServiceHelper {

    private static final Map<String, ConvertRuleElement> RULES = new ConcurrentHashMap<>();

    public static void registerRule(ConvertRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }

    /** The rule of the id: registered in code, else read from botp/<id>.json; null when none. */
    public static ConvertRuleElement loadRule(String ruleId) {
        return RULES.computeIfAbsent(ruleId, id -> {
            try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream("botp/" + id + ".json")) {
                return in == null ? null : ConvertRuleElement.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }

    public static DynamicObject[] push(String ruleId, DynamicObject[] sourceBills, OperateOption option) {
        ConvertRuleElement rule = loadRule(ruleId);
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("转换规则%s不存在。", "ConvertServiceHelper_0", "bos-botp", ruleId));
        }
        return push(rule, sourceBills, option);
    }

    public static DynamicObject[] push(ConvertRuleElement rule, DynamicObject[] sourceBills, OperateOption option) {
        BillEntityType srcType = EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
        BillEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.getTargetEntityNumber());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setContext(rule, srcType, tgtType, option == null ? OperateOption.create() : option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.toString());
            }
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initVariable(new InitVariableEventArgs());
        }
        DynamicObject[] targets = new DynamicObject[sourceBills.length];
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < sourceBills.length; i++) {
            targets[i] = build(rule, sourceBills[i], tgtType);
            set.add(tgtType.getName(), new ExtendedDataEntity(targets[i]));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        if (rule.isAutoSave()) {
            SaveServiceHelper.save(targets);
        }
        return targets;
    }

    private static DynamicObject build(ConvertRuleElement rule, DynamicObject src, BillEntityType tgtType) {
        MemoryStore store = MemoryStore.get();
        DynamicObject target = new DynamicObject(tgtType);
        target.set("id", store.newId());
        target.set("billstatus", "A");
        Map<String, String> entries = rule.getEntryMaps();
        for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
            if (!entries.containsKey(prefix(item.getTargetFieldKey()))) {
                target.set(item.getTargetFieldKey(), valueOf(item, src, null, null));
            }
        }
        long srcId = src.getLong("id");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            for (DynamicObject srcRow : src.getDynamicObjectCollection(entry.getValue())) {
                DynamicObject row = target.getDynamicObjectCollection(entry.getKey()).addNew();
                row.set("id", store.newId());
                for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
                    if (entry.getKey().equalsIgnoreCase(prefix(item.getTargetFieldKey()))) {
                        row.set(item.getTargetFieldKey().substring(entry.getKey().length() + 1),
                                valueOf(item, src, entry.getValue(), srcRow));
                    }
                }
                BotpLinkServiceHelper.addLink(rule.getSourceEntityNumber(), srcId, srcRow.getLong("id"),
                        rule.getTargetEntityNumber(), target.getLong("id"), row.getLong("id"));
            }
        }
        if (entries.isEmpty()) {
            BotpLinkServiceHelper.addLink(rule.getSourceEntityNumber(), srcId, 0L, rule.getTargetEntityNumber(),
                    target.getLong("id"), 0L);
        }
        return target;
    }

    private static String prefix(String key) {
        int dot = key.indexOf('.');
        return dot < 0 ? "" : key.substring(0, dot);
    }

    private static Object valueOf(FieldMapItem item, DynamicObject src, String srcEntry, DynamicObject srcRow) {
        String key = item.getSourceFieldKey();
        if (key == null || key.isEmpty()) {
            return item.getValue();
        }
        if (srcRow != null && srcEntry.equalsIgnoreCase(prefix(key))) {
            return srcRow.get(key.substring(srcEntry.length() + 1));
        }
        return src.get(key);
    }
}
