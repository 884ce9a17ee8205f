// Stand-in for Minecraft's game test helper: the test's view of its level, relative to the test's origin.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    public final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        BlockPos origin = testInfo.origin;
        return relative.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    public BlockPos relativePos(BlockPos absolute) {
        BlockPos origin = testInfo.origin;
        return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        BlockPos origin = testInfo.origin;
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        BlockPos origin = testInfo.origin;
        return absolute.add(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    /**
     * Creates the entity at the relative position and adds it to the level.
     */
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        E entity = type.create(getLevel());
        if (entity == null) {
            throw new GameTestAssertException("Could not create " + type.toShortString());
        }
        entity.moveTo(absoluteVec(relative));
        getLevel().addFreshEntity(entity);
        return entity;
    }

    public void setBlock(int x, int y, int z, Block block) {
        getLevel().setBlockAndUpdate(absolutePos(new BlockPos(x, y, z)), block.defaultBlockState());
    }

    /**
     * A player with no server connection, in the given game mode; not added to the level.
     */
    public Player makeMockPlayer(GameType gameType) {
        return new Player(getLevel(), new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return gameType == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return gameType == GameType.CREATIVE;
            }
        };
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertBlockPresent(Block block, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = getLevel().getBlockState(absolutePos(pos));
        assertTrue(state.is(block), "Expected " + block + ", got " + state.getBlock() + " at " + pos);
    }

    /**
     * Runs the action at that test tick.
     */
    public void runAtTickTime(long tick, Runnable action) {
        testInfo.schedule(tick, false, action);
    }

    /**
     * Runs the action on each test tick from this one on.
     */
    public void onEachTick(Runnable action) {
        testInfo.schedule(testInfo.tick, true, action);
    }

    /**
     * Ticks since the test started: 0 while it is set up, and as many as the level has ticked since.
     */
    public long getTick() {
        return testInfo.tick;
    }

    public void succeed() {
        testInfo.succeed();
    }
}
