// Stand-in for Minecraft's synced entity data: values by id, ids numbered per class down its hierarchy.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /**
     * The next id after those of the class's nearest superclass that defines any.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
                if (LAST_ID.containsKey(type)) {
                    id = LAST_ID.get(type) + 1;
                    break;
                }
            }
        }
        // No upper limit on ids here, unlike Minecraft, which throws past 254.
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (values[accessor.id()] == null) {
            throw new IllegalArgumentException("Synced data id " + accessor.id() + " was never defined");
        }
        values[accessor.id()] = value;
    }

    public static class Builder {
        private final Map<Integer, Object> defined = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defined.putIfAbsent(accessor.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate synced data id " + accessor.id());
            }
            return this;
        }

        public SynchedEntityData build() {
            // Ids never defined stay null here, unlike Minecraft, whose build throws for any id
            // left undefined.
            Object[] values = new Object[defined.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1];
            defined.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(values);
        }
    }
}
