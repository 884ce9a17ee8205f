// Stand-in for Minecraft's world border, at its default size.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private final double halfSize = 29999984.0;

    public boolean isWithinBounds(AABB box) {
        return box.maxX > -halfSize && box.minX < halfSize && box.maxZ > -halfSize && box.minZ < halfSize;
    }
}
