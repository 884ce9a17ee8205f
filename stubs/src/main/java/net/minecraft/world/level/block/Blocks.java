// Stand-in for Minecraft's block list.
package net.minecraft.world.level.block;

/**
 * Only air and stone exist here.
 */
public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);

    private Blocks() {
    }
}
