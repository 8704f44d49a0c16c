/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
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
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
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
