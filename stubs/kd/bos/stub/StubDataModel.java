// Part of the platform stand-in (not a platform class): a plain form data model. Head fields hold
// one value each; an entry field (declared with addEntry) holds one value per row of its entry.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class StubDataModel implements IDataModel {

    private final Map<String, Object> head = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> entries = new HashMap<>();
    private final Map<String, String> entryOfField = new HashMap<>();

    /** Declares an entry of the form and its fields (the form's layout). */
    public StubDataModel addEntry(String entryKey, String... fields) {
        entries.put(entryKey, new ArrayList<>());
        for (String field : fields) {
            entryOfField.put(field, entryKey);
        }
        return this;
    }

    @Override
    public Object getValue(String key) {
        return head.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return row(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        head.put(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        row(key, rowIndex).put(key, value);
    }

    private Map<String, Object> row(String field, int rowIndex) {
        String entryKey = entryOfField.get(field);
        if (entryKey == null) {
            throw new IllegalArgumentException(field + " is not an entry field");
        }
        return entries.get(entryKey).get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        List<Map<String, Object>> rows = entries.get(entryKey);
        rows.add(new HashMap<>());
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entries.get(entryKey).clear();
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entries.get(entryKey).size();
    }
}
