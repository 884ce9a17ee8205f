// Stand-in for Minecraft's mob path navigation: the stand-in plans no ground paths, so it only holds a goal to stop.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    @Nullable
    private Vec3 goal;

    public void moveTo(Vec3 goal) {
        this.goal = goal;
    }

    public void stop() {
        goal = null;
    }
}
