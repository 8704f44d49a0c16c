package example;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;

/** Plays the game's part: boots the vanilla registries, runs the mod's entrypoints, then builds a server. */
public final class Host {
    private static boolean started;

    /** Runs both entrypoints once per process, as the game loads a mod once. */
    public static synchronized void startMod() {
        if (started) return;
        started = true;
        Bootstrap.bootStrap();
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static MinecraftServer startServer() {
        startMod();
        return new MinecraftServer();
    }

    private Host() {}
}
