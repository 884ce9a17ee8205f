/*
 * Launches a bullet and a spray from the same point, both owned by a pigeon that is never added to
 * the level, toward a creative fake player two blocks east. Removal is checked on every tick: the
 * spray must go from tick 20 on and the bullet from tick 40 on. This means passing the creative
 * player does not end the bullet early.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrobex.pigeon67.entity.BulletProjectile;
import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.jalrobex.pigeon67.entity.SprayProjectile;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * Projectiles pass creative players by and expire, the bullet at 40 ticks and the spray at 20.
 */
class ProjectilesTest extends ServerSideLoad {
    @Test
    void projectilesPassCreativePlayersAndExpireAtTheirLifetime() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // Loads the chunk at the origin, where the player and the projectiles are placed.
        level.getChunk(new BlockPos(0, 0, 0));
        FakePlayer creative = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "creative"));
        creative.setGameMode(GameType.CREATIVE);
        creative.moveTo(2.5, 9.0, 0.5, 0.0F, 0.0F);
        level.addNewPlayer(creative);
        PigeonEntity owner = ModEntities.PIGEON.get().create(level);
        owner.moveTo(0.5, 10.0, 0.5, 0.0F, 0.0F);
        Projectile bullet = launch(level, new BulletProjectile(level, owner));
        Projectile spray = launch(level, new SprayProjectile(level, owner));
        // The bullet flies through the creative player at about tick 20 without stopping.
        for (int tick = 1; tick <= 40; tick++) {
            server.tickServer();
            // False before the lifetime and true from it onward, so removal one tick early or late
            // fails.
            assertEquals(tick >= 20, spray.isRemoved(), "spray at tick " + tick);
            assertEquals(tick >= 40, bullet.isRemoved(), "bullet at tick " + tick);
        }
    }

    private static Projectile launch(ServerLevel level, Projectile projectile) {
        projectile.setPos(0.5, 10.0, 0.5);
        // At 0.1 blocks per tick from x 0.5, the projectiles reach the player's x of 2.5 after
        // about 20 ticks.
        projectile.setDeltaMovement(0.1, 0.0, 0.0);
        level.addFreshEntity(projectile);
        return projectile;
    }
}
