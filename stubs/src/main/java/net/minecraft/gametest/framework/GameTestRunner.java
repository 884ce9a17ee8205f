// Stand-in for Minecraft's game test runner: runs each test in a fresh level of one server, tick by tick.
package net.minecraft.gametest.framework;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public class GameTestRunner {
    /**
     * The host's own template; it ships as a structure of a stone floor at y 1 with air above.
     */
    private static final String EMPTY_TEMPLATE = "empty";
    private static final int EMPTY_SIZE = 32;
    /**
     * Where each test's relative (0, 0, 0) lies in its level.
     */
    private static final BlockPos ORIGIN = new BlockPos(8, 64, 8);

    private final MinecraftServer server;

    public GameTestRunner(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Lays the template in a fresh level, calls the test at tick 0, then each tick ticks the level
     * and runs the test's work for the new tick, until the test succeeds, throws or passes its
     * timeout; then tells the test's listeners.
     */
    public void run(GameTestInfo info) {
        ServerLevel level = new ServerLevel(server);
        info.level = level;
        info.origin = ORIGIN;
        try {
            if (!EMPTY_TEMPLATE.equals(info.getTemplate())) {
                throw new GameTestAssertException("Missing template " + info.getTemplate());
            }
            for (int x = 0; x < EMPTY_SIZE; x++) {
                for (int z = 0; z < EMPTY_SIZE; z++) {
                    level.setBlockAndUpdate(ORIGIN.offset(x, 1, z), Blocks.STONE.defaultBlockState());
                }
            }
            List.copyOf(info.listeners).forEach(listener -> listener.testStructureLoaded(info));
            info.runTest(new GameTestHelper(info));
            while (true) {
                info.runTickWork();
                if (info.isDone()) {
                    break;
                }
                if (info.tick >= info.getTimeoutTicks()) {
                    throw new GameTestAssertException("Timed out: no verdict within " + info.getTimeoutTicks() + " ticks");
                }
                level.tick();
                info.tick++;
            }
        } catch (Throwable error) {
            info.fail(error);
        }
        for (GameTestListener listener : List.copyOf(info.listeners)) {
            try {
                if (info.hasFailed()) {
                    listener.testFailed(info, this);
                } else {
                    listener.testPassed(info, this);
                }
            } catch (Throwable error) {
                info.fail(error);
            }
        }
    }
}
