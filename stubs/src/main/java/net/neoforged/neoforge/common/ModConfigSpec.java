// Stand-in for NeoForge's config specification and its values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The keys of one config file, in order, with their defaults, comments and ranges.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Takes each value from the file's data: a missing or mistyped value becomes the default, an
     * out-of-range one the nearest bound. Missing comments are added.
     *
     * @return whether a value changed, so that the data should be written back
     */
    public boolean correct(CommentedConfig data) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            changed |= value.load(data);
        }
        return changed;
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * The comment lines of the next defined value.
         */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, takeComment(), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, takeComment(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, takeComment(), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        protected final T defaultValue;
        private volatile T value;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        /**
         * The value loaded from the file, or last set.
         */
        @Override
        public T get() {
            T current = value;
            if (current == null) {
                throw new IllegalStateException("Config value " + path + " read before its config was loaded");
            }
            return current;
        }

        /**
         * Changes the value in use until the file is loaded again.
         */
        public void set(T newValue) {
            value = newValue;
        }

        /**
         * The value to use for what the file holds.
         */
        abstract T correct(Object raw);

        private boolean load(CommentedConfig data) {
            Object raw = data.get(path);
            T corrected = correct(raw);
            value = corrected;
            boolean changed = !corrected.equals(raw);
            if (changed) {
                data.set(path, corrected);
            }
            if (comment != null && data.getComment(path) == null) {
                data.setComment(path, comment);
            }
            return changed;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Boolean correct(Object raw) {
            return raw instanceof Boolean flag ? flag : defaultValue;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Object raw) {
            if (raw instanceof Integer || raw instanceof Long) {
                return Math.clamp(((Number) raw).longValue(), min, max);
            }
            return defaultValue;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw) {
            return raw instanceof Number number ? Math.clamp(number.doubleValue(), min, max) : defaultValue;
        }
    }
}
