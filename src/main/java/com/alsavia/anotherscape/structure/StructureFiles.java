/*
 * Finds the user's desktop folder and writes exported schematic bytes into numbered .schem files.
 * On Windows, desktop first reads the registry's Desktop value, expanding %NAME% references
 * through expandEnvironment, and then tries OneDrive desktop folders. Elsewhere it reads the XDG
 * user-dirs file, and every route falls back to home/Desktop. save writes to a temporary file and
 * then moves it to the first unused number.
 */
package com.alsavia.anotherscape.structure;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StructureFiles {
    public static final String FOLDER = "anotherscape structures";

    private StructureFiles() {
    }

    public static Path desktop() throws IOException {
        Map<String, String> environment = System.getenv();
        Path home = Path.of(System.getProperty("user.home"));
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")) {
            Process registry = null;
            try {
                registry = new ProcessBuilder("reg.exe", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders",
                        "/v", "Desktop").redirectErrorStream(true).start();
                // Waits at most 3 seconds and uses the output only when reg.exe exits with 0.
                if (registry.waitFor(3, TimeUnit.SECONDS) && registry.exitValue() == 0) {
                    String output = new String(registry.getInputStream().readAllBytes(),
                            Charset.defaultCharset());
                    // Matches a value line of the form "Desktop REG_EXPAND_SZ
                    // %USERPROFILE%\Desktop", with trailing spaces trimmed.
                    Matcher match = Pattern.compile("(?m)^\\s*Desktop\\s+REG_(?:EXPAND_)?SZ\\s+(.+?)\\s*$")
                            .matcher(output);
                    if (match.find()) {
                        Path path = Path.of(expandEnvironment(match.group(1), environment));
                        // Relative results are ignored, and the lookup falls through to the
                        // OneDrive checks.
                        if (path.isAbsolute()) return path;
                    }
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before turning the interrupt into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Desktop lookup interrupted", exception);
            } catch (IOException ignored) {
                // Fall back to the OneDrive and default desktop locations.
            } finally {
                // Kills reg.exe if it was still running when the wait timed out.
                if (registry != null && registry.isAlive()) registry.destroyForcibly();
            }
            // Uses the first variable, in this order, whose Desktop subfolder exists.
            for (String variable : new String[]{"OneDrive", "OneDriveConsumer", "OneDriveCommercial"}) {
                String oneDrive = environment.get(variable);
                if (oneDrive != null && Files.isDirectory(Path.of(oneDrive, "Desktop"))) {
                    return Path.of(oneDrive, "Desktop");
                }
            }
        } else {
            Path directories = home.resolve(".config/user-dirs.dirs");
            if (Files.isRegularFile(directories)) {
                for (String line : Files.readAllLines(directories)) {
                    if (line.startsWith("XDG_DESKTOP_DIR=\"")) {
                        // 17 is the length of the prefix XDG_DESKTOP_DIR=" with its quote, so the
                        // substring is the text inside the quotes, with $HOME replaced.
                        String configured = line.substring(17, line.lastIndexOf('"'))
                                .replace("$HOME", home.toString());
                        Path path = Path.of(configured);
                        if (path.isAbsolute()) return path;
                    }
                }
            }
        }
        return home.resolve("Desktop");
    }

    /**
     * Variable names match case-insensitively, and unknown names stay as written. For example,
     * "%userprofile%\Desktop" becomes "C:\Users\x\Desktop" when USERPROFILE is C:\Users\x.
     * quoteReplacement keeps backslashes and $ in values literal.
     */
    static String expandEnvironment(String value, Map<String, String> environment) {
        Matcher match = Pattern.compile("%([^%]+)%").matcher(value);
        StringBuilder result = new StringBuilder();
        while (match.find()) {
            String replacement = environment.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(match.group(1)))
                    .map(Map.Entry::getValue).findFirst().orElse(match.group());
            match.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        match.appendTail(result);
        return result.toString();
    }

    public static Path save(Path folder, byte[] schematic) throws IOException {
        Files.createDirectories(folder);
        // A temporary file is used so that a numbered file only appears once the write is
        // complete.
        Path temporary = Files.createTempFile(folder, ".structure-", ".part");
        try {
            Files.write(temporary, schematic);
            long number = 1L;
            while (number > 0L) {
                Path target = folder.resolve(number + ".schem");
                try {
                    // Without REPLACE_EXISTING, an existing target throws
                    // FileAlreadyExistsException. So with 1.schem and 2.schem present, the file
                    // becomes 3.schem.
                    Files.move(temporary, target);
                    return target;
                } catch (FileAlreadyExistsException ignored) {
                    number++;
                }
            }
            throw new IOException("No available structure file number");
        } finally {
            // After a successful move the temporary file is already gone, so this deletes only a
            // leftover from a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }
}
