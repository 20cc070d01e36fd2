// Stand-in for Mojang's com.mojang.serialization.JsonOps: the JSON form (gson) for codecs.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    protected JsonOps() {}
    public JsonElement empty() { return JsonNull.INSTANCE; }
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        if (input instanceof JsonPrimitive p) {
            if (p.isString()) return outOps.createString(p.getAsString());
            if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
            Number n = p.getAsNumber();
            double d = n.doubleValue();
            // Whole numbers become createInt or createLong and all others createDouble; DFU's
            // JsonOps picks the smallest fitting byte, short, int or long, and float when the
            // value survives a float round trip.
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return outOps.createInt(n.intValue());
            if (d == Math.rint(d) && Math.abs(d) <= Long.MAX_VALUE) return outOps.createLong(n.longValue());
            return outOps.createDouble(d);
        }
        return outOps.empty();
    }
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }
    public JsonElement createNumeric(Number i) { return new JsonPrimitive(i); }
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }
    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }
    public JsonElement createString(String value) { return new JsonPrimitive(value); }
    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (!(list instanceof JsonArray) && list != empty()) return DataResult.error(() -> "mergeToList called with not a list: " + list);
        JsonArray result = new JsonArray();
        if (list instanceof JsonArray a) result.addAll(a);
        result.add(value);
        return DataResult.success(result);
    }
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != empty()) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof JsonPrimitive k) || !k.isString()) return DataResult.error(() -> "key is not a string: " + key);
        JsonObject result = new JsonObject();
        if (map instanceof JsonObject o) o.entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
        result.add(k.getAsString(), value);
        return DataResult.success(result);
    }
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(o.entrySet().stream().map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue() instanceof JsonNull ? null : e.getValue())));
    }
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject result = new JsonObject();
        map.forEach(p -> result.add(p.getFirst().getAsString(), p.getSecond()));
        return result;
    }
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false).map(e -> e instanceof JsonNull ? null : e));
        return DataResult.error(() -> "Not a json array: " + input);
    }
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray result = new JsonArray();
        input.forEach(result::add);
        return result;
    }
    public JsonElement remove(JsonElement input, String key) {
        if (input instanceof JsonObject o) {
            JsonObject result = new JsonObject();
            o.entrySet().stream().filter(e -> !e.getKey().equals(key)).forEach(e -> result.add(e.getKey(), e.getValue()));
            return result;
        }
        return input;
    }
    @Override public String toString() { return "JSON"; }
}
