/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage();
    }

    /** The level another server saved, loaded by this one: its saved data, then its chunks. */
    public ServerLevel(MinecraftServer server, ServerLevel saved) {
        super(saved.dimension(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(saved.getDataStorage().saveAll());
        load(saved);
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return new ServerChunkCache(this); }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.ALL; }
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return server.getRecipeManager(); }

    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    /** The living entities of the class whose position lies in the box. */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB area) {
        return entities.stream().filter(entity -> type.isInstance(entity) && entity.isAlive() && area.contains(entity.position())).map(type::cast).toList();
    }

    /** Adds a new entity to the level; it ticks from the level's next entity ticking. */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    /** One tick of the level: its block entities, then its living entities (the gone ones leave it). */
    public void tick() {
        tickBlockEntities();
        entities.removeIf(entity -> !entity.isAlive());
        for (net.minecraft.world.entity.Entity entity : java.util.List.copyOf(entities)) if (entity.isAlive()) entity.tick();
    }
}
