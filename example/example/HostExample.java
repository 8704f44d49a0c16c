package example;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/** The example: starts the mod in the stand-in host and drives its jobs as the game would, printing what the mod computed. */
public final class HostExample {
    public static void main(String[] args) {
        MinecraftServer server = Host.startServer();
        System.out.println("start: mod loaded = " + FabricLoader.getInstance().isModLoaded("astral_repository")
                + ", overworld = " + server.overworld().dimension().location());
        ResourceRuns.run(server);
        VisualRuns.run(server);
        NetworkRuns.run(server);
        PlatformRuns.run(server);
    }

    private HostExample() {}
}
