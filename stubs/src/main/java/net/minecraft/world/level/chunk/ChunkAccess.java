// Stand-in for Minecraft's chunk: a 16 x 16 column of the level, loaded or not.
package net.minecraft.world.level.chunk;

public record ChunkAccess(int x, int z) {
}
