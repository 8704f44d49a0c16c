/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** A server with an overworld; it runs on the thread that builds it, and ticks when the host says. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Thread thread = Thread.currentThread();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** A server started on the world another one saved: each of its levels is saved, then loaded here. */
    public MinecraftServer(MinecraftServer saved) {
        saved.levels.forEach((dimension, level) -> levels.put(dimension, new ServerLevel(this, level)));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public RegistryAccess registryAccess() { return registries; }

    /** The built-in registries, and the trim materials loaded from data when the server starts. */
    private final MappedRegistry<TrimMaterial> trimMaterials = trimMaterials();
    private final RegistryAccess registries = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return key.equals(Registries.TRIM_MATERIAL) ? Optional.of((Registry<T>) (Registry<?>) trimMaterials) : RegistryAccess.super.lookup(key);
        }
    };

    /**
     * The trim materials the data packs in the class path's folders define, each file
     * data/namespace/trim_material/path.json by its asset name, as the game loads data packs.
     */
    private static MappedRegistry<TrimMaterial> trimMaterials() {
        MappedRegistry<TrimMaterial> registry = new MappedRegistry<>(Registries.TRIM_MATERIAL, null);
        try {
            for (URL data : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (!"file".equals(data.getProtocol())) continue;
                try (Stream<Path> files = Files.find(Path.of(data.toURI()), 3, (file, attributes) -> file.toString().endsWith(".json")
                        && file.getParent().getFileName().toString().equals("trim_material"))) {
                    for (Path file : files.toList()) {
                        String name = file.getFileName().toString();
                        registry.add(Identifier.fromNamespaceAndPath(file.getParent().getParent().getFileName().toString(), name.substring(0, name.length() - 5)),
                                new TrimMaterial(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("asset_name").getAsString()));
                    }
                }
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot load the data packs", failure);
        }
        return registry;
    }
    public PlayerList getPlayerList() { return playerList; }

    private final RecipeManager recipeManager = new RecipeManager();

    public RecipeManager getRecipeManager() { return recipeManager; }

    /** Stops the server as the game does: its stopping event runs, then each level's saved data is written. */
    public void stopServer() {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAll();
    }

    /** One game tick: each level ticks (then its end-of-tick event runs), then the server's end-of-tick event runs. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tick();
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
        }
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
