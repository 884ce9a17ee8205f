/*
 * Writes 7 under the legacy name pigeon67-common.toml and 5 under the current name
 * pigeon_67-common.toml, then loads on the dedicated server side. The value 5 must be used and
 * must still be in the current file.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where both names exist, the current file is neither overwritten nor ignored.
 */
class LegacyConfigKeptTest {
    @Test
    void leavesCurrentFileWhenLegacyAlsoExists(@TempDir Path game) throws IOException {
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("pigeon67-common.toml"), "maxNearbyPigeons = 7\n");
        Path current = config.resolve("pigeon_67-common.toml");
        Files.writeString(current, "maxNearbyPigeons = 5\n");
        ModLoader.load(Dist.DEDICATED_SERVER, game);
        assertEquals(5, Config.MAX_NEARBY.get());
        assertTrue(Files.readString(current).contains("maxNearbyPigeons = 5"));
    }
}
