// Stand-in for FML's mod loading: finds, constructs and sets up every mod on the class path.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads once per JVM, as the game does once per start.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Map<ModContainer, Path> MODS = new LinkedHashMap<>();

    private ModLoader() {
    }

    /**
     * Finds every mod through its neoforge.mods.toml, constructs it with its own bus, registers
     * its subscribers for the side, fills the registries, and posts the attribute and creative tab
     * events; on the client, then creates the entity renderers. Configs live in
     * {@code gameDir/config}.
     */
    public static synchronized List<ModContainer> load(Dist dist, Path gameDir) {
        if (!MODS.isEmpty()) {
            throw new IllegalStateException("Mods are loaded once per start");
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML))) {
                Path root = classRoot(url);
                for (Config mod : readModsToml(url)) {
                    construct(mod.get("modId"), root, dist);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            postToMods(new RegisterEvent(registry));
        }
        postToMods(new EntityAttributeCreationEvent());
        // The game fills creative tabs later, when their contents are built; here each tab is
        // filled once during loading.
        for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
            postToMods(new BuildCreativeModeTabContentsEvent(tab, key));
        }
        if (dist == Dist.CLIENT) {
            postToMods(new EntityRenderersEvent.RegisterRenderers());
            EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
        }
        return List.copyOf(MODS.keySet());
    }

    /**
     * Loads every registered config again from its file, as the game does when the file changes.
     */
    public static synchronized void loadConfigs() {
        // Nothing here watches the config files, so values change only when this is called.
        MODS.keySet().forEach(mod -> mod.configs.forEach(ModConfig::load));
    }

    /**
     * The classes of a loaded mod that carry the annotation. Only classes whose bytes name the
     * annotation are loaded, and none is initialised.
     */
    public static synchronized List<Class<?>> getAnnotatedClasses(String modId, Class<? extends Annotation> annotation) {
        Path root = MODS.entrySet().stream().filter(mod -> mod.getKey().getModId().equals(modId))
                .map(Map.Entry::getValue).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No mod " + modId + " is loaded"));
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                if (contains(Files.readAllBytes(file), descriptor)) {
                    String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false,
                            ModLoader.class.getClassLoader());
                    if (type.isAnnotationPresent(annotation)) {
                        classes.add(type);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
        return classes;
    }

    private static void construct(String modId, Path root, Dist dist) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus);
        MODS.put(container, root);
        // The mod class is found by searching class bytes for the annotation's descriptor, not by
        // FML's scan data of the mod file.
        Class<?> modClass = getAnnotatedClasses(modId, Mod.class).stream()
                .filter(type -> type.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class in " + root));
        Language.loadNamespace(modId);
        // FML refuses a mod class unless it has exactly one public constructor, and it refuses any
        // parameter type it cannot supply; here the first public constructor is taken and any
        // other parameter gets null.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(type -> type == IEventBus.class ? modBus : type == ModContainer.class ? container
                        : type == Dist.class ? dist : null)
                .toArray();
        invoke(() -> constructor.newInstance(arguments));
        for (Class<?> subscriber : getAnnotatedClasses(modId, EventBusSubscriber.class)) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if ((annotation.modid().isEmpty() || annotation.modid().equals(modId))
                    && Arrays.asList(annotation.value()).contains(dist)) {
                subscribe(subscriber, modBus);
            }
        }
    }

    /**
     * Each static {@code @SubscribeEvent} method goes on the mod bus when its event is a mod-bus
     * event, else on the game bus.
     */
    private static void subscribe(Class<?> subscriber, IEventBus modBus) {
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
            if (subscription == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method
                        + " must be static and take one event");
            }
            Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(subscription.priority(), subscription.receiveCanceled(), eventType,
                    event -> invoke(() -> method.invoke(null, event)));
        }
    }

    private static void postToMods(Event event) {
        MODS.keySet().forEach(mod -> mod.eventBus.post(event));
    }

    public interface Reflective {
        Object run() throws ReflectiveOperationException;
    }

    /**
     * Runs a reflective call into a mod's code and rethrows what that code threw.
     */
    public static void invoke(Reflective call) {
        // A failure in mod code escapes as it is or wrapped in IllegalStateException, whereas FML
        // gathers such failures into its mod loading errors.
        try {
            call.run();
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static List<Config> readModsToml(URL url) throws IOException {
        try (InputStream input = url.openStream()) {
            List<Config> mods = TomlFormat.instance().createParser().parse(input).get("mods");
            return mods == null ? List.of() : mods;
        }
    }

    /**
     * The directory or jar root that holds the mod's toml and classes.
     */
    private static Path classRoot(URL tomlUrl) throws IOException {
        try {
            URI uri = tomlUrl.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException exception) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            return Path.of(uri).getParent().getParent();
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int start = 0; start <= bytes.length - part.length; start++) {
            for (int i = 0; i < part.length; i++) {
                if (bytes[start + i] != part[i]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
