// Stand-in for the host platform's metadata: what JSON can't tell of a field, read from the field-type table
// shipped with the main code (fieldtypes.json: "decimal", "int" and "date" name lists, "refs": field -> entity).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class FieldTypes {

    private static final JsonNode TABLE = read();
    private static final Set<String> DECIMALS = names("decimal");
    private static final Set<String> INTS = names("int");
    private static final Set<String> DATES = names("date");

    private FieldTypes() {
    }

    private static JsonNode read() {
        try (InputStream in = FieldTypes.class.getResourceAsStream("/fieldtypes.json")) {
            return new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Set<String> names(String kind) {
        Set<String> names = new HashSet<>();
        TABLE.path(kind).forEach(n -> names.add(n.asText()));
        return names;
    }

    public static boolean isDecimal(String field) {
        return DECIMALS.contains(field);
    }

    /** The entity that a reference field points at, or null. */
    public static String refEntity(String field) {
        return TABLE.path("refs").hasNonNull(field) ? TABLE.path("refs").get(field).asText() : null;
    }

    /** The value type of a field: the table first, then the JSON value; null for a null the table doesn't type. */
    public static Class<?> typeOf(String field, JsonNode value) {
        if (DECIMALS.contains(field)) {
            return BigDecimal.class;
        }
        if (INTS.contains(field)) {
            return Integer.class;
        }
        if (DATES.contains(field)) {
            return Date.class;
        }
        if (value.isNull()) {
            return null;
        }
        if (value.isBoolean()) {
            return Boolean.class;
        }
        if (value.isNumber()) {
            return value.isIntegralNumber() ? Long.class : BigDecimal.class;
        }
        return String.class;
    }

    public static Object defaultValue(Class<?> type) {
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == Long.class) {
            return 0L;
        }
        return type == Boolean.class ? Boolean.FALSE : null;
    }
}
