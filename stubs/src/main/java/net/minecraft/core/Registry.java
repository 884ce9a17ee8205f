// Stand-in for Minecraft's registry: ids to entries, with NeoForge's aliases.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id) || registry.ids.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key);
        }
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    /**
     * An id saved under {@code from} resolves to the entry registered as {@code to}.
     */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    /**
     * The entry with this id or alias; null when there is none.
     */
    @Nullable
    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null ? value : byId.get(aliases.get(id));
    }

    /**
     * The entry's current id, never an alias; null for an unregistered value.
     */
    @Nullable
    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
