/*
 * Parses the TOML file written by the class-wide server-side load. It must hold exactly the nine
 * default keys and values, each with a comment longer than ten characters. It then edits three
 * values and reloads the configs. The in-range 5 for maxNearbyPigeons is kept. spawnIntervalTicks
 * 5 comes back as 100 and flightSpeed 9 as 0.5, and the corrected interval is written back into
 * the file.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

/**
 * The config file written on first load, then edited and loaded again.
 */
class ConfigTest extends ServerSideLoad {
    @Test
    void writesDefaultsWithCommentsThenUsesEditedValuesCorrectingOutOfRange() throws IOException {
        Path file = game.resolve("config/pigeon_67-common.toml");
        CommentedConfig written = TomlFormat.instance().createParser().parse(Files.readString(file));
        Map<String, Object> defaults = Map.of("naturalSpawning", true, "spawnIntervalTicks", 600,
                "maxNearbyPigeons", 3, "transformRange", 32.0, "sprayRange", 5.0, "gunRange", 24.0,
                "flightSpeed", 0.18, "bulletDamage", 2.0, "slowDurationTicks", 80);
        assertEquals(defaults.keySet(), written.valueMap().keySet());
        defaults.forEach((key, value) -> {
            assertEquals(value, written.get(key), key);
            assertTrue(written.getComment(key).length() > 10, key);
        });
        assertTrue(written.getComment("naturalSpawning").contains("附近鸽子自动生成总开关"));

        // The plain text replacements only match if each line was written exactly as "key =
        // value"; otherwise nothing changes and the checks below fail.
        Files.writeString(file, Files.readString(file).replace("maxNearbyPigeons = 3", "maxNearbyPigeons = 5")
                .replace("spawnIntervalTicks = 600", "spawnIntervalTicks = 5")
                .replace("flightSpeed = 0.18", "flightSpeed = 9"));
        ModLoader.loadConfigs();
        assertEquals(5, Config.MAX_NEARBY.get());
        assertEquals(100, Config.SPAWN_INTERVAL.get());
        assertEquals(0.5, Config.FLIGHT_SPEED.get());
        assertTrue(Files.readString(file).contains("spawnIntervalTicks = 100"));
    }
}
