// Stand-in for Forge's Configuration: reads and writes the layout that Forge users edit
// ("category {", "# comment", "B:name=value", "S:name=value", "I:name=value", "}").
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration {

    private final File file;
    /**
     * Category, then key, then {type, value, comment}, in file order.
     */
    private final Map<String, Map<String, String[]>> categories = new LinkedHashMap<>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        try {
            Map<String, String[]> category = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String text = line.trim();
                int separator = text.indexOf('=');
                if (text.endsWith("{")) {
                    category = categories.computeIfAbsent(text.substring(0, text.length() - 1).trim(), key -> new LinkedHashMap<>());
                } else if (text.equals("}")) {
                    category = null;
                } else if (category != null && text.indexOf(':') == 1 && separator > 2) {
                    // The value is kept as written after '=', spaces included.
                    String value = line.substring(line.indexOf('=') + 1);
                    category.put(text.substring(2, separator), new String[] {text.substring(0, 1), value, null});
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        // Any text other than "true" (in any case) reads as false here, whereas Forge's
        // Property.getBoolean returns the default for a value that is not a boolean.
        return Boolean.parseBoolean(get(name, category, "B", String.valueOf(defaultValue), comment).trim());
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(name, category, "S", defaultValue, comment);
    }

    /**
     * A value outside minValue..maxValue is limited to that range.
     */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        // A value that is not a whole number throws NumberFormatException here, whereas Forge's
        // Property.getInt falls back to the default.
        int value = Integer.parseInt(get(name, category, "I", String.valueOf(defaultValue), comment).trim());
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public boolean hasChanged() {
        return changed;
    }

    public void save() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, String[]>> category : categories.entrySet()) {
            text.append(category.getKey()).append(" {\n");
            for (Map.Entry<String, String[]> key : category.getValue().entrySet()) {
                String[] entry = key.getValue();
                if (entry[2] != null) {
                    text.append("    # ").append(entry[2]).append('\n');
                }
                text.append("    ").append(entry[0]).append(':').append(key.getKey()).append('=').append(entry[1]).append("\n\n");
            }
            text.append("}\n\n");
        }
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        changed = false;
    }

    /**
     * A missing key takes the default and marks the configuration changed.
     */
    private String get(String name, String category, String type, String defaultValue, String comment) {
        Map<String, String[]> entries = categories.computeIfAbsent(category, key -> new LinkedHashMap<>());
        String[] entry = entries.get(name);
        if (entry == null) {
            entry = new String[] {type, defaultValue, null};
            entries.put(name, entry);
            changed = true;
        }
        entry[2] = comment;
        return entry[1];
    }
}
