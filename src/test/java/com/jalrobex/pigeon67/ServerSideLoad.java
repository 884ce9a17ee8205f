package com.jalrobex.pigeon67;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the mod on the dedicated server side once for the test class, in a fresh game folder.
 */
abstract class ServerSideLoad {
    @TempDir
    static Path game;

    @BeforeAll
    static void load() {
        ModLoader.load(Dist.DEDICATED_SERVER, game);
    }
}
