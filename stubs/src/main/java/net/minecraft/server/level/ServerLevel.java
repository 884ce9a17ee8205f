// Stand-in for Minecraft's server level: its players, and a tick that advances time and ticks each entity.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    /**
     * Players farther than this are not sent particles.
     */
    private static final double PARTICLE_RANGE = 32.0;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) {
            players.add(player);
        }
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        entities.remove(player);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return entities.stream().filter(entity -> !entity.isRemoved() && entity.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public Iterable<Entity> getAllEntities() {
        return entities.stream().filter(entity -> !entity.isRemoved()).toList();
    }

    /**
     * Sends the particles to the players within range; returns how many players got them.
     */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        Vec3 at = new Vec3(x, y, z);
        int receivers = (int) players.stream().filter(player -> player.distanceToSqr(at) <= PARTICLE_RANGE * PARTICLE_RANGE).count();
        if (receivers > 0) {
            getEffectsShown().merge(particle.name(), count, Integer::sum);
        }
        return receivers;
    }

    /**
     * Advances the game time, then ticks each entity in the order added, its tick count first.
     * Entities added during the tick wait for the next one; removed ones leave the level.
     */
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tickCount++;
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
        players.removeIf(Entity::isRemoved);
    }
}
