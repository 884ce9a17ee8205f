// Stand-in for Minecraft's player: a living entity whose tick posts NeoForge's player tick events.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    @Override
    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /**
     * Creative and spectator players take no damage.
     */
    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return isCreative() || isSpectator();
    }

    @Override
    public boolean isPickable() {
        return !isSpectator() && super.isPickable();
    }

    /**
     * A dead player stays in the level until it respawns.
     */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
