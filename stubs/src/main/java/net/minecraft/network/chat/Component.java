// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text (plain or translatable) with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.mojang.brigadier.Message;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }
    default FormattedCharSequence getVisualOrderText() { String s = getString(); return () -> s; }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
    class Serializer {
        private Serializer() {}
        /**
         * registries is ignored. Only translate, fallback, with, text, color, the five format
         * flags and extra are written, while Minecraft's serializer also writes click and hover
         * events, insertion and font.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return toJsonTree(component).toString(); }
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) { return json == null ? null : fromJsonTree(JsonParser.parseString(json)); }
        private static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) with.add(a instanceof Component ac ? toJsonTree(ac) : new com.google.gson.JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else o.addProperty("text", c.getContents().text());
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.getSiblings()) extra.add(toJsonTree(sibling));
                o.add("extra", extra);
            }
            return o;
        }
        private static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent c = empty();
                for (JsonElement part : e.getAsJsonArray()) c.append(fromJsonTree(part));
                return c;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = fromJsonTree(with.get(i));
                }
                c = translatableWithFallback(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else c = literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement part : o.getAsJsonArray("extra")) c.append(fromJsonTree(part));
            return c;
        }
    }
}
