/*
 * Registers three entity types, the pigeon mob and two short-lived projectiles, through a deferred
 * register whose holders resolve once the mod bus has fired registration. Other classes reach the
 * types via get() on these holders, which works only after register has attached the register to
 * the bus.
 */
package com.jalrobex.pigeon67;

import com.jalrobex.pigeon67.entity.BulletProjectile;
import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.jalrobex.pigeon67.entity.SprayProjectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, Pigeon67Mod.MODID);

    /**
     * The hitbox is 0.65 wide and 1.15 tall with eyes at 0.95, and the type is built lazily inside
     * the supplier during registration.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PigeonEntity>> PIGEON =
            ENTITIES.register("pigeon", () -> EntityType.Builder.of(PigeonEntity::new, MobCategory.CREATURE)
                    .sized(0.65F, 1.15F).eyeHeight(0.95F).clientTrackingRange(10).updateInterval(1)
                    .build(Pigeon67Mod.MODID + ":pigeon"));

    /**
     * Projectiles use noSave, so they are not written to disk with their chunk, and
     * updateInterval(1) sends position updates to tracking clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BulletProjectile>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder.<BulletProjectile>of(BulletProjectile::new, MobCategory.MISC)
                    .sized(0.12F, 0.12F).clientTrackingRange(10).updateInterval(1).noSave()
                    .build(Pigeon67Mod.MODID + ":bullet"));

    public static final DeferredHolder<EntityType<?>, EntityType<SprayProjectile>> SPRAY =
            ENTITIES.register("spray", () -> EntityType.Builder.<SprayProjectile>of(SprayProjectile::new, MobCategory.MISC)
                    .sized(0.18F, 0.18F).clientTrackingRange(10).updateInterval(1).noSave()
                    .build(Pigeon67Mod.MODID + ":spray"));

    private ModEntities() {
    }

    /**
     * Aliases are added before the register is attached to the bus, so they are in place when
     * registration runs.
     */
    public static void register(IEventBus eventBus) {
        // Map entity ids from the legacy pigeon67 namespace to the current one.
        for (String path : new String[] {"pigeon", "bullet", "spray"}) {
            ENTITIES.addAlias(ResourceLocation.fromNamespaceAndPath("pigeon67", path),
                    ResourceLocation.fromNamespaceAndPath(Pigeon67Mod.MODID, path));
        }
        ENTITIES.register(eventBus);
    }
}
