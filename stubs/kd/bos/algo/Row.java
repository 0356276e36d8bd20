// Stand-in for the host platform: one row of a DataSet, keyed by alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.host.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public int size() {
        return values.size();
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    /** A boolean field that holds nothing reads false. */
    public Boolean getBoolean(String field) {
        return Boolean.TRUE.equals(Values.toBoolean(get(field)));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    Map<String, Object> values() {
        return values;
    }
}
