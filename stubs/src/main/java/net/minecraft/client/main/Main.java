// Stand-in for Minecraft's single-player start: the host's part only, on a flat stone floor, with chat read from standard input.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public final class Main {
    private static final int FLOOR_RADIUS = 40;
    private static final int FIVE_SECONDS = 100;
    private static final double VIEW = 48.0;

    private Main() {
    }

    /**
     * Loads the mods on both sides from the game folder (the first argument, else ./run), puts a
     * survival player on a stone floor and plays 5 s, then 5 s more after each chat line.
     */
    public static void main(String[] args) throws Exception {
        ModLoader.load(Dist.CLIENT, Path.of(args.length > 0 ? args[0] : "run"));
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Player"));
        player.moveTo(0.5, 1.0, 0.5, 0.0F, 0.0F);
        level.addNewPlayer(player);
        play(server, player, "Started");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            NeoForge.EVENT_BUS.post(new ServerChatEvent(player, line, Component.literal(line)));
            play(server, player, "Said \"" + line + "\"");
        }
    }

    private static void play(MinecraftServer server, ServerPlayer player, String what) {
        for (int tick = 0; tick < FIVE_SECONDS; tick++) {
            server.tickServer();
        }
        System.out.println("== " + what + ", then 5 s; game time " + player.level().getGameTime());
        player.getSystemMessages().forEach(message -> System.out.println("[System] " + message.getString()));
        player.getSystemMessages().clear();
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity != player && entity instanceof LivingEntity living && entity.distanceTo(player) <= VIEW) {
                System.out.println(living.getType().toShortString() + " at " + String.format("(%.2f, %.2f, %.2f)", entity.getX(), entity.getY(), entity.getZ())
                        + " " + describe(living));
            }
        }
        System.out.println("Player health " + player.getHealth() + ", effects " + player.getActiveEffects());
    }

    /**
     * What the mod's own entities tell of themselves through their public getters, found by name
     * so that this host part serves any mod.
     */
    private static String describe(LivingEntity entity) {
        StringBuilder text = new StringBuilder("health " + entity.getHealth());
        for (String getter : new String[] {"getAction", "isTransformed"}) {
            try {
                text.append(", ").append(getter).append(' ').append(entity.getClass().getMethod(getter).invoke(entity));
            } catch (ReflectiveOperationException absent) {
                // The entity has no such getter.
            }
        }
        return text.toString();
    }
}
