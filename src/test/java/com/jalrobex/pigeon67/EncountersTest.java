/*
 * Drives the mod's nearby spawning and its chat trigger through server ticks and chat events
 * posted on the NeoForge bus. Each test uses a new server with one player standing on a stone
 * floor. Spawning must give the first ordinary pigeon on tick 60, on the floor 7 to 17 blocks away
 * horizontally, with no second one under a cap of one and none at all when spawning is off. A chat
 * trigger must transform only pigeons in range and report the count, be ignored for 100 ticks
 * afterwards, and spawn a transformed pigeon when none is near. Config values set here are static,
 * and the mod loads once per class, so they carry into tests that run later.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.junit.jupiter.api.Test;

/**
 * Spawning near a ticking player, and the chat trigger, through the loaded mod.
 */
class EncountersTest extends ServerSideLoad {
    @Test
    void aTickingPlayerGetsOneOrdinaryPigeonAtTick60UpToTheCapAndNoneWithSpawningOff() {
        Config.SPAWN_INTERVAL.set(100);
        Config.MAX_NEARBY.set(1);
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = playerOnFloor(server);
        // 59 ticks and then one more pin the first spawn to tick 60 exactly.
        run(server, 59);
        assertTrue(pigeons(player).isEmpty());
        run(server, 1);
        List<PigeonEntity> spawned = pigeons(player);
        assertEquals(1, spawned.size());
        PigeonEntity pigeon = spawned.getFirst();
        assertFalse(pigeon.isTransformed());
        // 1.0 is the top face of the stone layer at y 0.
        assertEquals(1.0, pigeon.getY());
        double distance = Math.sqrt(pigeon.position().subtract(player.position()).horizontalDistanceSqr());
        assertTrue(distance >= 7.0 && distance <= 17.0, "distance " + distance);
        // Tick 100 is the next check; the cap of one is reached.
        run(server, 40);
        assertEquals(1, pigeons(player).size());

        Config.NATURAL_SPAWNING.set(false);
        MinecraftServer quiet = new MinecraftServer();
        ServerPlayer alone = playerOnFloor(quiet);
        run(quiet, 60);
        assertTrue(pigeons(alone).isEmpty());
    }

    @Test
    void chatTransformsPigeonsInRangeTellsThePlayerAndCoolsDownForFiveSeconds() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = playerOnFloor(server);
        PigeonEntity near = pigeonAt(player, 5.0);
        PigeonEntity far = pigeonAt(player, 40.0);
        // Only near, 5 blocks east, is within range; far, 40 blocks east, must stay untransformed.
        chat(player, "six seven");
        assertTrue(near.isTransformed());
        assertFalse(far.isTransformed());
        assertEquals(List.of("67! 1 pigeon(s) awakened."), player.getSystemMessages().stream().map(Component::getString).toList());

        PigeonEntity late = pigeonAt(player, 6.0);
        // Runs 99 of the 100 cooldown ticks, so the trigger below still falls inside the cooldown;
        // one more tick ends it.
        run(server, 99);
        chat(player, "67");
        assertFalse(late.isTransformed());
        run(server, 1);
        chat(player, "67");
        assertTrue(late.isTransformed());
        // The trigger rejected during the cooldown added no message.
        assertEquals(2, player.getSystemMessages().size());
    }

    @Test
    void chatWithNoPigeonNearSpawnsOneThatTakesOffFromTheGroundTransformed() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = playerOnFloor(server);
        chat(player, "六七");
        List<PigeonEntity> spawned = pigeons(player);
        assertEquals(1, spawned.size());
        assertTrue(spawned.getFirst().isTransformed());
        assertEquals(PigeonEntity.TAKEOFF, spawned.getFirst().getAction());
        assertTrue(spawned.getFirst().isEquipPending());
    }

    private static ServerPlayer playerOnFloor(MinecraftServer server) {
        // Covers x and z from -24 to 23, wider than the 17-block spawn distance allowed.
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                server.overworld().setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "player"));
        player.moveTo(0.5, 1.0, 0.5, 0.0F, 0.0F);
        server.overworld().addNewPlayer(player);
        return player;
    }

    private static PigeonEntity pigeonAt(ServerPlayer player, double east) {
        PigeonEntity pigeon = ModEntities.PIGEON.get().create(player.serverLevel());
        pigeon.moveTo(player.getX() + east, 1.0, player.getZ(), 0.0F, 0.0F);
        // With no AI, the placed pigeons keep their set distances from the player.
        pigeon.setNoAi(true);
        player.serverLevel().addFreshEntity(pigeon);
        return pigeon;
    }

    private static List<PigeonEntity> pigeons(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(PigeonEntity.class, player.getBoundingBox().inflate(48), PigeonEntity::isAlive);
    }

    private static void chat(ServerPlayer player, String text) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
    }

    private static void run(MinecraftServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tickServer();
        }
    }
}
