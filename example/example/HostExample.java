/*
 * Entry point of the example. main relaunches itself through Knot first. The relaunched run starts
 * the server and prints what the mod registered in its namespace, along with the network receivers
 * on both sides. It then runs each scenario class in a fixed order on that one server and world. A
 * later scenario therefore sees the blocks and networks left by earlier ones, and
 * CraftingRuns.stop goes last because it stops the server.
 */
package example;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.Knot;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * The example: starts the mod in the stand-in host and drives its jobs as the game would, printing what the
 * mod computed. It runs itself again through the stand-in Fabric Loader, which weaves the mod's mixins.
 */
public final class HostExample {
    public static void main(String[] args) throws Throwable {
        // When relaunch reports that main ran again under the loader, this invocation has nothing
        // left to do.
        if (Knot.relaunch(HostExample.class, args)) return;
        MinecraftServer server = Host.startServer();
        System.out.println("start: mod loaded = " + FabricLoader.getInstance().isModLoaded("astral_repository")
                + ", overworld = " + server.overworld().dimension().location());
        System.out.println("start: blocks " + modIds(BuiltInRegistries.BLOCK) + ", items " + modIds(BuiltInRegistries.ITEM)
                + ", block entity types " + modIds(BuiltInRegistries.BLOCK_ENTITY_TYPE) + ", menus " + modIds(BuiltInRegistries.MENU));
        System.out.println("start: server receives " + ServerPlayNetworking.getGlobalReceivers()
                + ", client receives " + ClientPlayNetworking.getGlobalReceivers());
        ResourceRuns.run(server);
        VisualRuns.run(server);
        NetworkRuns.run(server);
        CraftingRuns.run(server);
        MachineRuns.run(server);
        NexusRuns.run(server);
        PlatformRuns.run(server);
        // Must stay last, since it stops the server that the other runs use.
        CraftingRuns.stop(server);
    }

    private static List<String> modIds(Registry<?> registry) {
        // Keeps only ids in the astral_repository namespace and lists their paths.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("astral_repository")).map(Identifier::getPath).toList();
    }

    private HostExample() {}
}
