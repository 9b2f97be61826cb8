// Platform stand-in: the one in-memory store (entity name -> records) behind the service helpers,
// read from and written to JSON in the data file's form.
package kd.bos.db;

import java.io.Reader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static Map<String, List<DynamicObject>> data = new LinkedHashMap<>();

    private DataStore() {
    }

    public static List<DynamicObject> records(String entity) {
        return data.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    /** The stored records that have a flat row matching all the filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        Set<String> names = fieldNames("", filters);
        for (DynamicObject record : records(entity)) {
            if (flatRows(record, names).stream().anyMatch(row -> matches(row, filters))) {
                found.add(record);
            }
        }
        return found;
    }

    /** One row a record, or a record's entry row where an entry field is named, keyed by the selectors. */
    public static List<DynamicObject> query(String entity, String selectors, QFilter[] filters) {
        Set<String> selected = fieldNames(selectors, null);
        Set<String> names = fieldNames(selectors, filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records(entity)) {
            for (DynamicObject row : flatRows(record, names)) {
                if (matches(row, filters)) {
                    DynamicObject out = new DynamicObject(entity);
                    selected.forEach(name -> out.set(name, row.get(name)));
                    result.add(out);
                }
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> fieldNames(String selectors, QFilter[] filters) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : selectors.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectFields(names);
                }
            }
        }
        return names;
    }

    private static List<DynamicObject> flatRows(DynamicObject record, Set<String> names) {
        List<Map<String, DynamicObject>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (String name : names) {
            int dot = name.indexOf('.');
            String entry = dot > 0 ? name.substring(0, dot) : null;
            if (entry == null || !(record.get(entry) instanceof DynamicObjectCollection)
                    || combinations.get(0).containsKey(entry)) {
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combination : combinations) {
                for (DynamicObject entryRow : entryRows) {
                    Map<String, DynamicObject> extended = new HashMap<>(combination);
                    extended.put(entry, entryRow);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, DynamicObject> combination : combinations) {
            DynamicObject row = new DynamicObject(record.getEntityName());
            for (String name : names) {
                int dot = name.indexOf('.');
                Object value;
                if (dot > 0 && combination.containsKey(name.substring(0, dot))) {
                    DynamicObject entryRow = combination.get(name.substring(0, dot));
                    value = entryRow == null ? null : entryRow.get(name.substring(dot + 1));
                } else {
                    value = record.get(name);
                }
                row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, records) -> {
            List<DynamicObject> copies = new ArrayList<>();
            records.forEach(record -> copies.add(record.copy()));
            copy.put(entity, copies);
        });
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        data = snapshot;
    }

    private static long maxId() {
        long max = 0;
        for (List<DynamicObject> records : data.values()) {
            for (DynamicObject record : records) {
                max = Math.max(max, maxId(record));
            }
        }
        return max;
    }

    private static long maxId(DynamicObject object) {
        long max = object.getLong("id");
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObject) {
                max = Math.max(max, maxId((DynamicObject) value));
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    max = Math.max(max, maxId(row));
                }
            }
        }
        return max;
    }

    /** Replaces the store with the records of a JSON object: entity name -> array of records. */
    public static void load(Reader reader) {
        data = new LinkedHashMap<>();
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entity : root.entrySet()) {
            for (JsonElement record : entity.getValue().getAsJsonArray()) {
                records(entity.getKey()).add((DynamicObject) fromJson(record, entity.getKey()));
            }
        }
        DB.reserveUpTo(maxId());
    }

    private static Object fromJson(JsonElement element, String entity) {
        if (element.isJsonObject()) {
            DynamicObject object = new DynamicObject(entity);
            element.getAsJsonObject().entrySet().forEach(field -> object.set(field.getKey(),
                    fromJson(field.getValue(), null)));
            return object;
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            element.getAsJsonArray().forEach(row -> rows.add((DynamicObject) fromJson(row, null)));
            return rows;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    public static String toJson() {
        JsonObject root = new JsonObject();
        data.forEach((entity, records) -> root.add(entity, toJson(records)));
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(root);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObject) {
            JsonObject object = new JsonObject();
            ((DynamicObject) value).getValues().forEach((key, field) -> object.add(key, toJson(field)));
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            ((List<?>) value).forEach(row -> array.add(toJson(row)));
            return array;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DynamicObject.DATE_FORMAT).format((Date) value));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
