/*
 * Checks the aim a transformed pigeon uses when it first sprays. A hovering creative player waits
 * until the pigeon reaches FLY. The player is then moved steeply below and just ahead of the
 * pigeon's mouth and switched to survival. After one more server tick the pigeon must be in SPRAY,
 * and its attack direction must already point from its mouth at the aim point, to within 0.05.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The aim that an attack starts with.
 */
class AttacksTest extends ServerSideLoad {
    @Test
    void aSprayAtAPlayerSteeplyBelowAimsAtThePlayerFromItsFirstTick() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "player"));
        // Creative, so the pigeon only navigates until the player is placed below it.
        player.setGameMode(GameType.CREATIVE);
        player.setNoGravity(true);
        player.moveTo(0.5, 16.0, 0.5, 0.0F, 0.0F);
        level.addNewPlayer(player);
        PigeonEntity pigeon = ModEntities.PIGEON.get().create(level);
        pigeon.moveTo(0.5, 20.0, 8.5, 0.0F, 0.0F);
        level.addFreshEntity(pigeon);
        pigeon.transform(player);
        // Stops at FLY or after 400 ticks; the assertion below fails if FLY never came.
        for (int tick = 0; tick < 400 && pigeon.getAction() != PigeonEntity.FLY; tick++) {
            server.tickServer();
        }
        assertEquals(PigeonEntity.FLY, pigeon.getAction());

        // 1.5 blocks ahead of the mouth and 3 below it: inside the spray's arc, outside the gun's
        // 60-degree cone.
        Vec3 mouth = pigeon.getMouthPosition();
        double yaw = Math.toRadians(pigeon.getYRot());
        Vec3 aimPoint = mouth.add(-Math.sin(yaw) * 1.5, -3.0, Math.cos(yaw) * 1.5);
        // moveTo sets the feet, so the aim point ends up 0.55 of the player's height above them,
        // inside the body near its middle.
        player.moveTo(aimPoint.add(0, -player.getBbHeight() * 0.55, 0));
        player.setGameMode(GameType.SURVIVAL);
        server.tickServer();

        assertEquals(PigeonEntity.SPRAY, pigeon.getAction());
        Vec3 aim = aimPoint.subtract(mouth).normalize();
        assertTrue(pigeon.getAttackDirection().distanceTo(aim) < 0.05, "aim " + pigeon.getAttackDirection() + " vs " + aim);
    }
}
