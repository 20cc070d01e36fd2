// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments.
// The text is the key's entry in the language files that the host loads (every assets/<namespace>/lang/en_us.json on the
// class path, read once), else the fallback, else the key, with the arguments filled in.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.stream.Stream;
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
    /** The host's English language table, loaded on first use. */
    private static final class Language {
        static final Map<String, String> ENTRIES = load();

        private static Map<String, String> load() {
            Map<String, String> entries = new HashMap<>();
            try {
                ClassLoader loader = TranslatableContents.class.getClassLoader();
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                            for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                                try (InputStream in = Files.newInputStream(file)) { read(in, entries); }
                            }
                        }
                    } else if (root.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (var entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(entry)) { read(in, entries); }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new UncheckedIOException(new IOException("Could not load the language files", e));
            }
            return Map.copyOf(entries);
        }

        private static void read(InputStream in, Map<String, String> entries) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                entries.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
    private static String argText(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }
    @Override public String text() {
        String translated = Language.ENTRIES.get(key);
        String format = translated != null ? translated : fallback != null ? fallback : key;
        Matcher m = FORMAT.matcher(format);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        boolean used = false;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) replacement = "%";
            else {
                // Any letter counts as an argument slot here, so "%d" takes the next argument;
                // Minecraft accepts only %s and %%, and on any other conversion shows the format
                // string unfilled.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside args becomes an empty string, so with one argument "%2$s"
                // simply vanishes; Minecraft instead shows the whole format string unfilled.
                replacement = index >= 0 && index < args.length ? argText(args[index]) : "";
                used = true;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // Appending the arguments after an untranslated key that has no placeholders is this
        // stub's own behaviour; Minecraft shows just the key.
        if (!used && args.length > 0 && translated == null && fallback == null) {
            sb.append(' ').append(String.join(" ", Arrays.stream(args).map(TranslatableContents::argText).toList()));
        }
        return sb.toString();
    }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
