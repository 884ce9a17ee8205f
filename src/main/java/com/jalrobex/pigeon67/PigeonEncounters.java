/*
 * Handles pigeon encounters on the server. Player ticks periodically spawn a pigeon near each
 * eligible player, and a trigger phrase in chat transforms nearby untransformed pigeons, spawning
 * one first if none is near. Both paths share spawnNear, which enforces the cap and ground checks,
 * and eligible, which excludes dead and spectating players.
 */
package com.jalrobex.pigeon67;

import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.jalrobex.pigeon67.util.PigeonWords;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PigeonEncounters {
    private static final String LAST_TRIGGER = "pigeon_67:last_chat_trigger";

    private PigeonEncounters() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !eligible(player) || !Config.NATURAL_SPAWNING.get()) {
            return;
        }
        // Fires at tick 60, about three seconds after the player entity starts ticking, and then
        // on every multiple of the interval; with the default of 600 that is ticks 600, 1200 and
        // so on.
        if (player.tickCount == 60 || player.tickCount % Config.SPAWN_INTERVAL.get() == 0) {
            spawnNear(player);
        }
    }

    public static void onChat(ServerChatEvent event) {
        if (!PigeonWords.isTrigger(event.getRawText())) {
            return;
        }

        ServerPlayer player = event.getPlayer();
        // The raw text is checked here, but the transform is handed to the server's executor so it
        // runs on the server thread.
        player.server.execute(() -> trigger(player));
    }

    public static int trigger(ServerPlayer player) {
        if (!eligible(player)) {
            return 0;
        }

        long now = player.serverLevel().getGameTime();
        // Applies a per-player 100-tick cooldown in game time: a trigger at 1000 blocks one at
        // 1099 and accepts one at 1100. The stamp is written before the search, so a trigger that
        // finds nothing still starts the cooldown.
        if (player.getPersistentData().contains(LAST_TRIGGER)
                && now - player.getPersistentData().getLong(LAST_TRIGGER) < 100L) {
            return 0;
        }
        player.getPersistentData().putLong(LAST_TRIGGER, now);

        double range = Config.TRANSFORM_RANGE.get();
        List<PigeonEntity> nearby = player.serverLevel().getEntitiesOfClass(PigeonEntity.class,
                player.getBoundingBox().inflate(range), bird -> bird.isAlive() && bird.distanceToSqr(player) <= range * range);
        if (nearby.isEmpty()) {
            PigeonEntity bird = spawnNear(player);
            // A fresh pigeon lands 8 to 16 blocks away, so with a range of 4 it is dropped and
            // nothing transforms.
            if (bird != null && bird.distanceToSqr(player) <= range * range) {
                nearby = List.of(bird);
            }
        }
        int count = 0;
        for (PigeonEntity bird : nearby) {
            if (!bird.isTransformed()) {
                bird.transform(player);
                count++;
            }
        }
        if (count > 0) {
            player.sendSystemMessage(Component.translatable("message.pigeon_67.awakened", count));
        }
        return count;
    }

    public static PigeonEntity spawnNear(ServerPlayer player) {
        if (!Config.NATURAL_SPAWNING.get()) {
            return null;
        }
        if (!eligible(player)) {
            return null;
        }
        ServerLevel level = player.serverLevel();
        // Counts living pigeons in the player's box grown 48 blocks each way, which is a cube
        // rather than a sphere.
        int nearby = level.getEntitiesOfClass(PigeonEntity.class, player.getBoundingBox().inflate(48),
                LivingEntity::isAlive).size();
        if (nearby >= Config.MAX_NEARBY.get()) {
            return null;
        }

        // Makes up to 16 tries at a random point on a ring 8 to 16 blocks out. Each try rejects an
        // unloaded chunk, ground more than 12 blocks above or below the player, fluid, or a
        // non-solid block underfoot.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double distance = 8.0 + level.random.nextDouble() * 8.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            if (!level.hasChunkAt(new BlockPos(x, player.getBlockY(), z))) {
                continue;
            }

            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (Math.abs(ground.getY() - player.getY()) > 12.0 || !level.getFluidState(ground.below()).isEmpty()
                    || !level.getBlockState(ground.below()).isSolidRender(level, ground.below())) {
                continue;
            }

            PigeonEntity pigeon = ModEntities.PIGEON.get().create(level);
            if (pigeon == null) {
                return null;
            }
            // Centred on the block, with a random yaw, standing on it, so that a trigger in the same
            // tick takes the ground path.
            pigeon.moveTo(x + 0.5, ground.getY(), z + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            pigeon.setOnGround(true);
            if (level.noCollision(pigeon) && !level.containsAnyLiquid(pigeon.getBoundingBox()) && level.addFreshEntity(pigeon)) {
                return pigeon;
            }
        }
        return null;
    }

    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator();
    }
}
