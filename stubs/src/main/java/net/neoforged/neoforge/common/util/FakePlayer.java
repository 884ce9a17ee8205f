// Stand-in for NeoForge's fake player: a server player with no client, which does not tick.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }

    /**
     * No client drives it, so it runs no player tick and posts no tick events.
     */
    @Override
    public void tick() {
    }
}
