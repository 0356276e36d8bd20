// Stand-in for the host's tax extension: the entry values that a tax synchronisation writes back.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {

    private final Map<Long, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public void putEntryValue(Long entryId, String field, Object value) {
        entryValues.computeIfAbsent(entryId, id -> new LinkedHashMap<>()).put(field, value);
    }

    public Map<Long, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
