// Stand-in for the platform's conversion rule: source and target entity, the target entries filled
// from source entries (one target row per source row), the field maps, auto-save and the plug-ins
// (class names) that the conversion runs. fromJson reads the plain JSON form of a rule file:
// {"id","source","target","autoSave","plugins":[..],"entries":{"tgtEntry":"srcEntry"},
//  "fieldMaps":[{"target":..,"source":..} or {"target":..,"value":..}]}.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ConvertRuleElement {

    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean autoSave;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private final Map<String, String> entryMaps = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public static ConvertRuleElement fromJson(String json) {
        JSONObject o = JSON.parseObject(json);
        ConvertRuleElement rule = new ConvertRuleElement(o.getString("id"), o.getString("source"), o.getString("target"));
        rule.setAutoSave(o.getBooleanValue("autoSave"));
        if (o.getJSONArray("plugins") != null) {
            o.getJSONArray("plugins").forEach(p -> rule.plugins.add(p.toString()));
        }
        if (o.getJSONObject("entries") != null) {
            o.getJSONObject("entries").forEach((t, s) -> rule.entryMaps.put(t, s.toString()));
        }
        if (o.getJSONArray("fieldMaps") != null) {
            for (Object m : o.getJSONArray("fieldMaps")) {
                JSONObject map = (JSONObject) m;
                rule.map(map.getString("target"), map.getString("source"), map.get("value"));
            }
        }
        return rule;
    }

    /** Adds a field map (source null: the fixed value); returns the rule for chaining. */
    public ConvertRuleElement map(String targetFieldKey, String sourceFieldKey, Object value) {
        fieldMapPolicy.getFieldMaps().add(new FieldMapItem(targetFieldKey, sourceFieldKey, value));
        return this;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    /** Target entry key -> source entry key. */
    public Map<String, String> getEntryMaps() {
        return entryMaps;
    }

    /** Class names of the conversion plug-ins, in the order they run. */
    public List<String> getPlugins() {
        return plugins;
    }
}
