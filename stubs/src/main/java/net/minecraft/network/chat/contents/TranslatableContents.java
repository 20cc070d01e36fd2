// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments.
// No language files are loaded: the text is the fallback, else the key, with the arguments filled in.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;
    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    private static String argText(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }
    @Override public String text() {
        String format = fallback != null ? fallback : key;
        Matcher m = FORMAT.matcher(format);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        boolean used = false;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) replacement = "%";
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? argText(args[index]) : "";
                used = true;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        if (!used && args.length > 0 && fallback == null) {
            sb.append(' ').append(String.join(" ", Arrays.stream(args).map(TranslatableContents::argText).toList()));
        }
        return sb.toString();
    }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
