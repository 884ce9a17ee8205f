// Stand-in for Minecraft's level: blocks by position (air by default), loaded chunks, entities, game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<ChunkAccess> loadedChunks = new HashSet<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final Map<String, Integer> effectsShown = new HashMap<>();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * The range is fixed at the overworld's here; the game takes it from the dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Sets the block and loads its chunk; false outside the build height.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return false;
        }
        getChunk(pos);
        // No neighbour updates, block logic or client sync happen here, unlike the game.
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public ChunkAccess getChunk(BlockPos pos) {
        ChunkAccess chunk = new ChunkAccess(pos.getX() >> 4, pos.getZ() >> 4);
        loadedChunks.add(chunk);
        return chunk;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return loadedChunks.contains(new ChunkAccess(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++) {
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
                if (!loadedChunks.contains(new ChunkAccess(x, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first air above the highest solid block of the column, or the world floor where it has
     * none.
     */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        // The heightmap type is ignored, and any non-air block counts.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (isSolid(pos.getX(), y, pos.getZ())) {
                return new BlockPos(pos.getX(), y + 1, pos.getZ());
            }
        }
        return new BlockPos(pos.getX(), getMinBuildHeight(), pos.getZ());
    }

    private boolean isSolid(int x, int y, int z) {
        return !getBlockState(new BlockPos(x, y, z)).isAir();
    }

    /**
     * The cubes of the solid blocks that the box touches.
     */
    public List<AABB> getBlockCollisions(AABB box) {
        List<AABB> cubes = new ArrayList<>();
        // Every solid block counts as a full cube here, not by its collision shape.
        for (int x = Mth.floor(box.minX - 1.0E-7); x <= Mth.floor(box.maxX + 1.0E-7); x++) {
            for (int y = Mth.floor(box.minY - 1.0E-7); y <= Mth.floor(box.maxY + 1.0E-7); y++) {
                for (int z = Mth.floor(box.minZ - 1.0E-7); z <= Mth.floor(box.maxZ + 1.0E-7); z++) {
                    if (isSolid(x, y, z)) {
                        cubes.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
                    }
                }
            }
        }
        return cubes;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // The entity is ignored and only blocks are checked; the game also counts collidable
        // entities and the world border.
        return getBlockCollisions(box).stream().noneMatch(box::intersects);
    }

    public boolean containsAnyLiquid(AABB box) {
        // This stub's block states hold no fluid, so this finds none unless getFluidState is
        // overridden.
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the ray block by block and stops at the first solid cube it enters; a ray that starts
     * inside one hits at its start.
     */
    public BlockHitResult clip(ClipContext context) {
        // The context's block mode, fluid mode and entity are ignored here.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] across = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            across[axis] = step[axis] == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(delta[axis]);
            next[axis] = step[axis] > 0 ? (cell[axis] + 1 - start[axis]) * across[axis]
                    : step[axis] < 0 ? (start[axis] - cell[axis]) * across[axis] : Double.MAX_VALUE;
        }
        while (true) {
            if (isSolid(cell[0], cell[1], cell[2])) {
                BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
                Vec3 point = new AABB(cell[0], cell[1], cell[2], cell[0] + 1, cell[1] + 1, cell[2] + 1).clip(from, to).orElse(null);
                if (point != null) {
                    return new BlockHitResult(point, pos, false);
                }
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) {
                return new BlockHitResult(to, BlockPos.containing(to), true);
            }
            cell[axis] += step[axis];
            next[axis] += across[axis];
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Adds the entity; false where it is removed or already in the level.
     */
    public boolean addFreshEntity(Entity entity) {
        // No NeoForge join event is posted here, so nothing can cancel the add.
        if (entity.isRemoved() || entities.stream().anyMatch(other -> other.getUUID().equals(entity.getUUID()))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public abstract List<? extends Player> players();

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        return players().stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public void playSound(@Nullable Entity source, SoundEvent sound, float volume, float pitch) {
        // Nothing is played; the call only adds one to the count for the sound's name.
        effectsShown.merge(sound.name(), 1, Integer::sum);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Nothing is shown; the call only adds one to the count for the particle's name.
        effectsShown.merge(particle.name(), 1, Integer::sum);
    }

    /**
     * How many times each sound and particle has been played, by name.
     */
    public Map<String, Integer> getEffectsShown() {
        return effectsShown;
    }
}
