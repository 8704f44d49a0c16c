package com.talsatia.astralrepository.network;

import com.talsatia.astralrepository.AstralRepository;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.crafting.MissingIngredients;
import com.talsatia.astralrepository.client.NexusEntryInput;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.platform.CustomPacketPayload;
import com.talsatia.astralrepository.platform.RegisterPayloadHandlersEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

/** The mod's payloads, and the server's handlers of those the client sends. */
public final class NetworkPackets {
    private static final StreamCodec<RegistryFriendlyByteBuf, ItemKey> ITEM_KEY = ItemStack.STREAM_CODEC.map(ItemKey::new, ItemKey::sample);

    private NetworkPackets() {
    }

    /** The client asks for the item stock of the network behind its open Nexus menu. */
    public record RecipeInventoryRequest(int containerId) implements CustomPacketPayload {
        public static final Type<RecipeInventoryRequest> TYPE = new Type<>(id("recipe_inventory_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeInventoryRequest> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, RecipeInventoryRequest::containerId, RecipeInventoryRequest::new);

        @Override
        public Type<RecipeInventoryRequest> type() {
            return TYPE;
        }
    }

    /**
     * The server's answer: the network's item stock and what its catalog can craft, which the
     * client's menu commits.
     */
    public record RecipeInventory(int containerId, Map<ItemKey, Long> stock, List<Craftable> craftable) implements CustomPacketPayload {
        public static final Type<RecipeInventory> TYPE = new Type<>(id("recipe_inventory"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeInventory> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RecipeInventory::containerId,
                ByteBufCodecs.map(LinkedHashMap::new, ITEM_KEY, ByteBufCodecs.VAR_LONG), RecipeInventory::stock,
                ByteBufCodecs.collection(ArrayList::new, Craftable.STREAM_CODEC), RecipeInventory::craftable,
                RecipeInventory::new);

        public RecipeInventory {
            stock = Collections.unmodifiableMap(new LinkedHashMap<>(stock));
            craftable = List.copyOf(craftable);
        }

        @Override
        public Type<RecipeInventory> type() {
            return TYPE;
        }
    }

    /**
     * An item the network can craft: the recipe type that crafts it, for RecipeProcessLabels, and
     * the label of its workstation where the adapter names one (else empty); for a machine recipe
     * near the player (see NativeRecipeKnowledge), also the recipe and its ingredients to preview.
     */
    public record Craftable(ItemKey item, String type, String label, String recipe, List<ItemStack> ingredients) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Craftable> STREAM_CODEC = StreamCodec.composite(
                ITEM_KEY, Craftable::item, ByteBufCodecs.STRING_UTF8, Craftable::type, ByteBufCodecs.STRING_UTF8, Craftable::label,
                ByteBufCodecs.STRING_UTF8, Craftable::recipe, ByteBufCodecs.collection(ArrayList::new, ItemStack.STREAM_CODEC), Craftable::ingredients,
                Craftable::new);

        public Craftable(ItemKey item, String type, String label) {
            this(item, type, label, "", List.of());
        }
    }

    /** The client asks to fill the Nexus grid with a recipe's ingredients for up to amount crafts. */
    public record FillRecipe(int containerId, Identifier recipe, int amount) implements CustomPacketPayload {
        public static final Type<FillRecipe> TYPE = new Type<>(id("fill_recipe"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FillRecipe> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FillRecipe::containerId, Identifier.STREAM_CODEC, FillRecipe::recipe, ByteBufCodecs.VAR_INT, FillRecipe::amount,
                FillRecipe::new);

        @Override
        public Type<FillRecipe> type() {
            return TYPE;
        }
    }

    /**
     * The client asks the network behind its open Nexus menu to craft amount of the item; recipe names
     * the machine recipe its entry listed (see NativeRecipeKnowledge), empty for any recipe.
     */
    public record CraftRequest(int containerId, ItemStack item, int amount, String recipe) implements CustomPacketPayload {
        public static final Type<CraftRequest> TYPE = new Type<>(id("craft_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CraftRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CraftRequest::containerId, ItemStack.STREAM_CODEC, CraftRequest::item, ByteBufCodecs.VAR_INT, CraftRequest::amount,
                ByteBufCodecs.STRING_UTF8, CraftRequest::recipe, CraftRequest::new);

        public CraftRequest {
            item = item.copyWithCount(1);
        }

        public CraftRequest(int containerId, ItemStack item, int amount) {
            this(containerId, item, amount, "");
        }

        @Override
        public Type<CraftRequest> type() {
            return TYPE;
        }
    }

    /** The server's answer to a craft request: what is missing for it, empty when the job started. */
    public record CraftMissing(int containerId, List<MissingIngredients.Missing<ItemKey>> missing) implements CustomPacketPayload {
        public static final Type<CraftMissing> TYPE = new Type<>(id("craft_missing"));
        private static final StreamCodec<RegistryFriendlyByteBuf, MissingIngredients.Missing<ItemKey>> MISSING = StreamCodec.composite(
                ByteBufCodecs.collection(ArrayList::new, ITEM_KEY), MissingIngredients.Missing::alternatives,
                ByteBufCodecs.STRING_UTF8, MissingIngredients.Missing::tag, ByteBufCodecs.VAR_LONG, MissingIngredients.Missing::count,
                MissingIngredients.Missing::new);
        public static final StreamCodec<RegistryFriendlyByteBuf, CraftMissing> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CraftMissing::containerId, ByteBufCodecs.collection(ArrayList::new, MISSING), CraftMissing::missing,
                CraftMissing::new);

        public CraftMissing {
            missing = List.copyOf(missing);
        }

        @Override
        public Type<CraftMissing> type() {
            return TYPE;
        }
    }

    /**
     * An item moving from one block to another along a path of block positions, drawn as that item.
     * A slot of 0 or more is the menu slot it goes into at the destination; TO_PLAYER means onto the
     * player's cursor or into their inventory; INTO_STORAGE means into the destination block's storage.
     */
    public record Visual(ItemKey item, BlockPos from, BlockPos to, int slot, List<BlockPos> path) implements CustomPacketPayload {
        public static final Type<Visual> TYPE = new Type<>(id("visual"));
        public static final int TO_PLAYER = -1;
        public static final int INTO_STORAGE = -2;
        public static final StreamCodec<RegistryFriendlyByteBuf, Visual> STREAM_CODEC = StreamCodec.composite(
                ITEM_KEY, Visual::item,
                BlockPos.STREAM_CODEC, Visual::from, BlockPos.STREAM_CODEC, Visual::to, ByteBufCodecs.VAR_INT, Visual::slot,
                ByteBufCodecs.collection(ArrayList::new, BlockPos.STREAM_CODEC), Visual::path, Visual::new);

        public Visual {
            path = List.copyOf(path);
        }

        @Override
        public Type<Visual> type() {
            return TYPE;
        }
    }

    /**
     * A click on an entry of the Nexus screen, as NexusEntryInput read it; the server does PICKUP,
     * QUICK_WITHDRAW and DEPOSIT on the entry's item (see NexusMenu.entryClicked).
     */
    public record EntryClick(int containerId, ItemKey item, NexusEntryInput.Action action) implements CustomPacketPayload {
        public static final Type<EntryClick> TYPE = new Type<>(id("entry_click"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EntryClick> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EntryClick::containerId, ITEM_KEY, EntryClick::item,
                ByteBufCodecs.VAR_INT.map(ordinal -> NexusEntryInput.Action.values()[ordinal], Enum::ordinal), EntryClick::action,
                EntryClick::new);

        @Override
        public Type<EntryClick> type() {
            return TYPE;
        }
    }

    /**
     * Registers every payload's type with its codec, and the handlers of those the server receives;
     * the client start registers the handlers of the others.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(RecipeInventoryRequest.TYPE, RecipeInventoryRequest.STREAM_CODEC, NetworkPackets::recipeInventoryRequested)
                .playToServer(FillRecipe.TYPE, FillRecipe.STREAM_CODEC, NetworkPackets::fillRecipe)
                .playToServer(EntryClick.TYPE, EntryClick.STREAM_CODEC, NetworkPackets::entryClicked)
                .playToServer(CraftRequest.TYPE, CraftRequest.STREAM_CODEC, NetworkPackets::craftRequested)
                .playToClient(CraftMissing.TYPE, CraftMissing.STREAM_CODEC)
                .playToClient(RecipeInventory.TYPE, RecipeInventory.STREAM_CODEC)
                .playToClient(Visual.TYPE, Visual.STREAM_CODEC);
    }

    private static void recipeInventoryRequested(RecipeInventoryRequest packet, Player player) {
        NexusMenu menu = openMenu(player, packet.containerId());
        if (menu != null) menu.sendRecipeInventory((ServerPlayer) player);
    }

    private static void fillRecipe(FillRecipe packet, Player player) {
        NexusMenu menu = openMenu(player, packet.containerId());
        if (menu == null) return;
        ServerPlayer serverPlayer = (ServerPlayer) player;
        // An unknown id, or one of another kind of recipe, is ignored.
        serverPlayer.getServer().getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, packet.recipe()))
                .filter(holder -> holder.value() instanceof CraftingRecipe)
                .ifPresent(holder -> menu.fill(serverPlayer, packet.recipe(), (CraftingRecipe) holder.value(), packet.amount()));
    }

    private static void entryClicked(EntryClick packet, Player player) {
        NexusMenu menu = openMenu(player, packet.containerId());
        if (menu != null) menu.entryClicked((ServerPlayer) player, packet.action(), packet.item());
    }

    private static void craftRequested(CraftRequest packet, Player player) {
        NexusMenu menu = openMenu(player, packet.containerId());
        if (menu != null) menu.requestCraft((ServerPlayer) player, packet.item(), packet.amount(), packet.recipe());
    }

    /** The player's open Nexus menu under the id the client named, while the player may still use it; else null. */
    private static NexusMenu openMenu(Player player, int containerId) {
        return player.containerMenu instanceof NexusMenu menu && menu.containerId == containerId && menu.stillValid(player)
                ? menu : null;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, path);
    }
}
