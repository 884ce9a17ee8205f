// Stand-in for Minecraft's language table: English, from each loaded mod's assets/<modId>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, String> ENGLISH = new HashMap<>();

    private Language() {
    }

    public static void loadNamespace(String modId) {
        String path = "/assets/" + modId + "/lang/en_us.json";
        try (InputStream stream = Language.class.getResourceAsStream(path)) {
            if (stream == null) {
                return;
            }
            JsonObject entries = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            entries.entrySet().forEach(entry -> ENGLISH.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The English text of a key, or the key itself where no loaded language file has it.
     */
    public static String getOrDefault(String key) {
        return ENGLISH.getOrDefault(key, key);
    }
}
