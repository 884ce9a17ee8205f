package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game-test server loads the mod and runs its 21 game tests; all of them pass.
 */
class GameTestServerTest {
    @TempDir
    static Path game;

    @Test
    void allGameTestsOfTheModPass() {
        List<GameTestInfo> tests = GameTestServer.runTests(game, System.out);
        assertEquals(21, tests.size());
        assertEquals(List.of(), tests.stream().filter(GameTestInfo::hasFailed)
                .map(test -> test.getTestName() + ": " + test.getErrorMessage()).toList());
    }
}
