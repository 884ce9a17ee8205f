// Stand-in for Minecraft's block state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(Block getBlock) {
    public boolean is(Block block) {
        return getBlock == block;
    }

    /**
     * Any non-solid block counts as air here, not only air blocks.
     */
    public boolean isAir() {
        return !getBlock.isSolid();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return getBlock.isSolid();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getBlock.isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    @Override
    public String toString() {
        return getBlock.toString();
    }
}
