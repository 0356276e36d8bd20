// Stand-in for the host platform's database: an in-memory store loaded from a scenario file. Records are kept
// as JSON; loads hand out typed copies (kd.bos.dataentity.entity.DynamicObject), saves store copies.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public final class Store {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static final int REF_DEPTH = 4;

    private static JsonNode scenario = MissingNode.getInstance();
    private static Map<String, Map<String, ObjectNode>> data = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Long> TABLE_IDS = new HashMap<>();
    private static long nextId = 1;

    private Store() {
    }

    /** Loads the scenario's data; the rest of the scenario is read by the services that need it. */
    public static void load(JsonNode scenarioNode) {
        scenario = scenarioNode;
        data = new LinkedHashMap<>();
        TYPES.clear();
        nextId = 1;
        Iterator<Map.Entry<String, JsonNode>> entities = scenarioNode.path("data").fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            for (JsonNode record : entity.getValue()) {
                put(entity.getKey(), record.deepCopy());
                nextId = Math.max(nextId, maxId(record) + 1);
            }
        }
    }

    private static long maxId(JsonNode node) {
        long max = node.path("id").canConvertToLong() ? node.path("id").asLong() : 0L;
        for (JsonNode child : node) {
            if (child.isContainerNode()) {
                max = Math.max(max, maxId(child));
            }
        }
        return max;
    }

    /** A top-level section of the scenario ("params", "services", "links", "apps", "extplugins", ...). */
    public static JsonNode scenario(String key) {
        return scenario.path(key);
    }

    public static synchronized long[] ids(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    public static synchronized long tableId(String entity) {
        return TABLE_IDS.computeIfAbsent(entity, e -> 1000L + TABLE_IDS.size());
    }

    private static void put(String entity, ObjectNode record) {
        data.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(record.path("id").asText(), record);
        TYPES.clear();
    }

    // ---- types

    /** The entity's type, built from all its records: an array of objects is an entry, an object a reference. */
    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            for (ObjectNode record : data.getOrDefault(entity, Map.of()).values()) {
                build(type, resolve(record, 0));
            }
            TYPES.put(entity, type);
        }
        return type;
    }

    private static void build(DynamicObjectType type, JsonNode record) {
        Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            IDataEntityProperty p = type.getProperty(name);
            if (value.isNull()) {
                // A field written null is a field of the type, a reference where the table names its entity.
                if (p == null) {
                    String ref = FieldTypes.refEntity(name);
                    type.addProperty(new DynamicProperty(name, type, FieldTypes.typeOf(name, value),
                            ref == null ? null : new DynamicObjectType(ref)));
                }
                continue;
            }
            if (p instanceof DynamicProperty && !(p instanceof EntryProp)
                    && ((DynamicProperty) p).getValueType() == null && ((DynamicProperty) p).getRefType() == null) {
                p = null; // written null so far: the first value tells its type
            }
            if (value.isArray()) {
                if (p == null) {
                    p = new EntryProp(name, type, new EntryType(name));
                    type.addProperty(p);
                }
                for (JsonNode row : value) {
                    if (p instanceof EntryProp && row.isObject()) {
                        build(((EntryProp) p).getItemType(), row);
                    }
                }
            } else if (value.isObject()) {
                if (p == null) {
                    String ref = FieldTypes.refEntity(name);
                    p = new DynamicProperty(name, type, null, new DynamicObjectType(ref == null ? name : ref));
                    type.addProperty(p);
                }
                if (((DynamicProperty) p).getRefType() != null) {
                    build(((DynamicProperty) p).getRefType(), value);
                }
            } else {
                Class<?> valueType = FieldTypes.typeOf(name, value);
                if (p == null) {
                    type.addProperty(new DynamicProperty(name, type, valueType, null));
                } else {
                    type.widen(name, valueType);
                }
            }
        }
    }

    // ---- records

    /** A copy of the record with its references filled from the store (the inline values win). */
    private static ObjectNode resolve(ObjectNode record, int depth) {
        ObjectNode out = record.deepCopy();
        Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isObject() && depth < REF_DEPTH) {
                String entity = FieldTypes.refEntity(field.getKey());
                ObjectNode stored = entity == null ? null : data.getOrDefault(entity, Map.of()).get(value.path("id").asText());
                ObjectNode ref = stored == null ? value.deepCopy() : stored.deepCopy().setAll((ObjectNode) value);
                out.set(field.getKey(), resolve(ref, depth + 1));
            } else if (value.isArray()) {
                ArrayNode rows = out.putArray(field.getKey());
                value.forEach(row -> rows.add(row.isObject() ? resolve((ObjectNode) row, depth) : row));
            }
        }
        return out;
    }

    /** Copies of all records of the entity. */
    public static List<DynamicObject> all(String entity) {
        MainEntityType type = type(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (ObjectNode record : data.getOrDefault(entity, Map.of()).values()) {
            objects.add(toObject(type, resolve(record, 0)));
        }
        return objects;
    }

    /** A copy of the record, or null. */
    public static DynamicObject get(String entity, Object id) {
        ObjectNode record = id == null ? null : data.getOrDefault(entity, Map.of()).get(String.valueOf(id));
        return record == null ? null : toObject(type(entity), resolve(record, 0));
    }

    private static DynamicObject toObject(DynamicObjectType type, JsonNode node) {
        DynamicObject object = new DynamicObject(type);
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            IDataEntityProperty p = type.getProperty(field.getKey());
            JsonNode value = field.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                value.forEach(row -> rows.add(toObject(((EntryProp) p).getItemType(), row)));
            } else if (p != null && ((DynamicProperty) p).getRefType() != null) {
                object.values().put(field.getKey(), value.isObject() ? toObject(((DynamicProperty) p).getRefType(), value) : null);
            } else if (p != null) {
                object.values().put(field.getKey(), Values.to(((DynamicProperty) p).getValueType(), scalar(value)));
            }
        }
        return object;
    }

    private static Object scalar(JsonNode value) {
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        if (value.isNumber()) {
            return value.isIntegralNumber() ? value.longValue() : value.decimalValue();
        }
        return value.isNull() ? null : value.asText();
    }

    /** Stores a copy of the object; a bill or row without an id gets one. */
    public static void save(DynamicObject object) {
        giveIds(object);
        put(object.getDynamicObjectType().getName(), toJson(object));
    }

    private static void giveIds(DynamicObject object) {
        if (object.getPkValue() == null || Long.valueOf(0L).equals(Values.toLong(object.getPkValue()))) {
            object.set("id", ids(1)[0]);
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    giveIds(rows.get(i));
                    if (rows.get(i).containsProperty("seq")) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    /** A reference to a stored record is kept as its id; any other reference is kept whole. */
    private static ObjectNode toJson(DynamicObject object) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<String, Object> e : object.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ArrayNode rows = node.putArray(e.getKey());
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String entity = FieldTypes.refEntity(e.getKey());
                boolean stored = entity != null
                        && data.getOrDefault(entity, Map.of()).containsKey(String.valueOf(ref.getPkValue()));
                node.set(e.getKey(), stored ? MAPPER.createObjectNode().set("id", json(ref.getPkValue())) : toJson(ref));
            } else {
                node.set(e.getKey(), json(v));
            }
        }
        return node;
    }

    private static JsonNode json(Object v) {
        if (v instanceof Date) {
            return JsonNodeFactory.instance.textNode(Values.format((Date) v));
        }
        if (v instanceof BigDecimal) {
            return JsonNodeFactory.instance.numberNode((BigDecimal) v);
        }
        return MAPPER.valueToTree(v);
    }

    // ---- transactions and output

    public static Object snapshot() {
        Map<String, Map<String, ObjectNode>> copy = new LinkedHashMap<>();
        data.forEach((entity, records) -> {
            Map<String, ObjectNode> recordsCopy = new LinkedHashMap<>();
            records.forEach((id, record) -> recordsCopy.put(id, record.deepCopy()));
            copy.put(entity, recordsCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        data = (Map<String, Map<String, ObjectNode>>) snapshot;
        TYPES.clear();
    }

    public static ObjectNode dump() {
        ObjectNode out = MAPPER.createObjectNode();
        data.forEach((entity, records) -> out.putArray(entity).addAll(records.values()));
        return out;
    }
}
