// Stand-in for Minecraft's fluid state: the stand-in's blocks hold no fluid.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
}
