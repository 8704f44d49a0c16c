/*
 * Builds, on the server thread, the list of native recipes a player can run through networks
 * reached from enabled crystal nodes within 8 blocks of them. `entries` scans the loaded chunks
 * around the player and gathers each distinct accessible network. It then walks each network's
 * catalogue snapshot, keeps item outputs from `native/` or `mekanism/` processes, and maps every
 * source alias to a canonical recipe id. Entries are deduplicated by canonical id, output, process
 * and inputs, keeping the first one seen in insertion order. `resolve` reruns that scan and
 * returns a copy of one listed output.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.content.CrystalNodeBlockEntity;
import com.talsatia.astralrepository.network.AstralNetwork;
import com.talsatia.astralrepository.network.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** Catalogue of native recipes that nearby accessible networks can execute. */
public final class NativeRecipeKnowledge {
    /** One executable recipe alias with its output, ingredient preview and workstation label. */
    public record Entry(
            Identifier recipe,
            Identifier type,
            ItemStack output,
            List<ItemStack> ingredients,
            String process
    ) {
        /**
         * Copies the output and every ingredient stack, so later edits to the caller's stacks do
         * not change the entry; `toList` also makes the ingredient list unmodifiable.
         */
        public Entry {
            output = output.copy();
            ingredients = ingredients.stream().map(ItemStack::copy).toList();
        }
    }

    /**
     * Dedup key for `entries`: the same canonical recipe, output, process and ingredient list
     * reached through two networks yields one Entry, the first one found.
     */
    private record Alias(
            Identifier recipe,
            ItemKey output,
            String process,
            List<CraftRecipe.Ingredient<ResourceKey>> inputs
    ) {
    }

    private NativeRecipeKnowledge() {
    }

    /** Returns the native recipes known to accessible networks with an enabled node near the player. */
    public static List<Entry> entries(ServerPlayer player) {
        return entries(player, ItemStack.EMPTY);
    }

    /**
     * `preferredOutput` is only handed to each network's `catalogSnapshot`; the check below throws
     * when called off the server thread.
     */
    public static List<Entry> entries(ServerPlayer player, ItemStack preferredOutput) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Native recipe knowledge is server-thread only");
        }
        ServerLevel level = player.level();
        NetworkManager manager = NetworkManager.get(player.level().getServer());
        // Identity set, so a network reached through several nodes is scanned once.
        Set<AstralNetwork> observed = Collections.newSetFromMap(new IdentityHashMap<>());
        BlockPos position = player.blockPosition();
        // Block coordinates ±8 shifted right by 4 give chunk coordinates, and the arithmetic shift
        // floors negatives: x=20 gives chunks 0..1, x=-3 gives -11>>4=-1 to 5>>4=0.
        int minChunkX = position.getX() - 8 >> 4;
        int maxChunkX = position.getX() + 8 >> 4;
        int minChunkZ = position.getZ() - 8 >> 4;
        int maxChunkZ = position.getZ() + 8 >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                // `getChunkNow` returns null for chunks not loaded, so the scan skips them instead
                // of loading them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                // Iterates a snapshot of the block entity values rather than the chunk's live map.
                for (var candidate : List.copyOf(chunk.getBlockEntities().values())) {
                    if (!(candidate instanceof CrystalNodeBlockEntity node) || node.isRemoved() || !node.enabled()) continue;
                    // A squared distance of 64 means 8 blocks from the node's centre; the chunk
                    // range above is only a coarse prefilter.
                    if (player.distanceToSqr(Vec3.atCenterOf(node.getBlockPos())) > 64D) continue;
                    GlobalPos nodePosition = GlobalPos.of(level.dimension(), node.getBlockPos());
                    if (!manager.canAccess(player, nodePosition, false)) continue;
                    AstralNetwork network = manager.networkAt(nodePosition);
                    if (network != null) observed.add(network);
                }
            }
        }
        Map<Alias, Entry> result = new LinkedHashMap<>();
        for (AstralNetwork network : observed) {
            for (var recipe : network.crafting().catalogSnapshot(preferredOutput)) {
                if (!(recipe.output() instanceof ItemKey output)) continue;
                // `&&` binds tighter than `||`: this skips processes starting with neither prefix,
                // and also `mekanism/` processes that contain `/unbound`.
                if (!recipe.process().startsWith("native/") && !recipe.process().startsWith("mekanism/")
                        || recipe.process().startsWith("mekanism/") && recipe.process().contains("/unbound")) {
                    continue;
                }
                ItemStack stack = output.sample();
                // Skips outputs whose sample is empty or whose item is disabled by the level's
                // enabled features.
                if (stack.isEmpty() || !stack.isItemEnabled(level.enabledFeatures())) continue;
                // Ordering by string form removes duplicate ids and makes the order of entries for
                // one recipe deterministic.
                Set<Identifier> canonicalIds = new TreeSet<>(Comparator.comparing(Identifier::toString));
                for (String source : network.crafting().sourceRecipes(recipe.id())) {
                    Identifier canonical = canonicalId(source);
                    if (canonical != null) canonicalIds.add(canonical);
                }
                // Falls back to the catalogue recipe's own id only when no source alias yields a
                // canonical id.
                if (canonicalIds.isEmpty()) {
                    Identifier canonical = canonicalId(recipe.id());
                    if (canonical != null) canonicalIds.add(canonical);
                }
                for (Identifier canonical : canonicalIds) {
                    Identifier type = type(player, canonical, recipe.process());
                    Alias key = new Alias(canonical, output, recipe.process(), recipe.ingredients());
                    String label = network.crafting().workstationLabel(recipe.id());
                    // A blank workstation label becomes the title-cased type, e.g.
                    // `minecraft:smelting` gives "Minecraft / Smelting".
                    if (label.isBlank()) label = title(type.getNamespace()) + " / " + title(type.getPath());
                    // The gross output count is clamped to int range, the label is cut to 256
                    // characters, and `putIfAbsent` keeps the first entry for a key.
                    result.putIfAbsent(key, new Entry(canonical, type, stack.copyWithCount(
                            (int) Math.min(Integer.MAX_VALUE, recipe.grossOutputCount())), preview(recipe.ingredients()),
                            label.length() <= 256 ? label : label.substring(0, 256)));
                }
            }
        }
        return List.copyOf(result.values());
    }

    /** Resolves only a currently listed recipe/output pair. */
    public static ItemStack resolve(ServerPlayer player, Identifier recipe, ItemStack requested) {
        // `requested` both steers the catalogue snapshot and filters the match; an empty
        // `requested` accepts any output of the named recipe.
        for (Entry entry : entries(player, requested)) {
            if (entry.recipe().equals(recipe) && (requested.isEmpty()
                    || ItemStack.isSameItemSameComponents(entry.output(), requested))) return entry.output().copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * First tries the alias as an identifier. Otherwise it takes the text after the last '/'
     * before the last ':', and accepts it only if the alias ends with '/' plus that id. Example:
     * "native/minecraft:stone" fails directly because '/' is not allowed in a namespace, then
     * yields minecraft:stone. With no '/' before the colon, the suffix check fails and null is
     * returned.
     */
    static Identifier canonicalId(String alias) {
        Identifier direct = Identifier.tryParse(alias);
        if (direct != null) return direct;
        int colon = alias.lastIndexOf(':');
        if (colon < 0) return null;
        int pathStart = alias.lastIndexOf('/', colon) + 1;
        Identifier suffix = Identifier.tryParse(alias.substring(pathStart));
        return suffix == null || !alias.endsWith("/" + suffix) ? null : suffix;
    }

    /**
     * Resolution order: first the registered recipe's type, then the first slash-separated process
     * part with a colon that parses. Next comes the process namespace (the second part when the
     * first is "native") with path native_processing, e.g. "native/create/mixing" gives
     * create:native_processing. Last is astral_repository:native_processing.
     */
    private static Identifier type(ServerPlayer player, Identifier canonical, String process) {
        var holder = player.level().getServer().getRecipeManager()
                .byKey(net.minecraft.resources.ResourceKey.create(Registries.RECIPE, canonical));
        if (holder.isPresent()) {
            Identifier registered = BuiltInRegistries.RECIPE_TYPE.getKey(holder.get().value().getType());
            if (registered != null) return registered;
        }
        for (String part : process.split("/")) {
            if (part.contains(":")) {
                Identifier parsed = Identifier.tryParse(part);
                if (parsed != null) return parsed;
            }
        }
        String[] parts = process.split("/");
        String namespace = parts.length > 1 && parts[0].equals("native") ? parts[1] : parts[0];
        Identifier fallback = Identifier.tryParse(namespace + ":native_processing");
        return fallback == null ? Identifier.fromNamespaceAndPath("astral_repository", "native_processing") : fallback;
    }

    /**
     * Shows at most nine inputs, each by its first alternative. Item icons carry the count,
     * clamped to int; fluids, energy and other kinds keep their icon and get a custom name such as
     * "Water: 1000 mB".
     */
    private static List<ItemStack> preview(List<CraftRecipe.Ingredient<ResourceKey>> inputs) {
        List<ItemStack> result = new ArrayList<>();
        for (CraftRecipe.Ingredient<ResourceKey> input : inputs) {
            if (result.size() == 9) break;
            ResourceKey key = input.alternatives().getFirst();
            ItemStack icon = ResourcePresentation.icon(key);
            if (key instanceof ItemKey) icon.setCount((int) Math.min(Integer.MAX_VALUE, input.count()));
            else {
                String suffix = key instanceof FluidKey ? " mB" : key.type().equals(ResourceKinds.ENERGY) ? " FE" : " units";
                icon.set(DataComponents.CUSTOM_NAME, Component.literal(icon.getHoverName().getString() + ": " + input.count() + suffix));
            }
            result.add(icon);
        }
        return List.copyOf(result);
    }

    /**
     * Underscores and slashes become word breaks, empty words from doubled separators are dropped,
     * and each word's first letter is uppercased, e.g. "native_processing" gives "Native
     * Processing".
     */
    private static String title(String id) {
        StringBuilder result = new StringBuilder();
        for (String word : id.replace('_', ' ').replace('/', ' ').split(" ")) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return result.toString();
    }
}
