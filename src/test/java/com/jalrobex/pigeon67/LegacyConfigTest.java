/*
 * With only the legacy pigeon67-common.toml present, holding 7, a dedicated-server load must use
 * 7. It must leave the legacy file exactly as written and create pigeon_67-common.toml holding the
 * same value.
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
 * A config under the legacy name alone is copied to the current name and used.
 */
class LegacyConfigTest {
    @Test
    void copiesLegacyFileAndUsesItsValues(@TempDir Path game) throws IOException {
        Path legacy = Files.createDirectories(game.resolve("config")).resolve("pigeon67-common.toml");
        Files.writeString(legacy, "maxNearbyPigeons = 7\n");
        ModLoader.load(Dist.DEDICATED_SERVER, game);
        assertEquals(7, Config.MAX_NEARBY.get());
        assertEquals("maxNearbyPigeons = 7\n", Files.readString(legacy));
        assertTrue(Files.readString(game.resolve("config/pigeon_67-common.toml")).contains("maxNearbyPigeons = 7"));
    }
}
