/*
 * Registers the mod's blocks, block items, block entity types and the Nexus menu type in static
 * field initialisers, so everything is registered when the class is first loaded. register() is
 * empty and serves only to cause that load early enough. Field order matters: each item looks up
 * the id of an already registered block, and each block entity type names the block instances it
 * may be placed on. The node's block entity type is exposed directly. The mineral type sits behind
 * a supplier.
 */
package com.talsatia.astralrepository.content;

import com.talsatia.astralrepository.AstralRepository;
import com.talsatia.astralrepository.menu.NexusMenu;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The mod's blocks, their items, block entity types and the Nexus menu type; loading the class registers them. */
public final class AstralContent {
	/**
	 * The mineral block takes its properties unchanged. The cluster also gets noOcclusion, and its
	 * constructor takes two extra float arguments.
	 */
	public static final Block ASTRAL_MINERAL = block("astral_mineral", AstralMineralBlock::new,
			BlockBehaviour.Properties.of());
	public static final Block ASTRAL_CLUSTER = block("astral_cluster", properties -> new AstralClusterBlock(7f, 3f, properties),
			BlockBehaviour.Properties.of().noOcclusion());

	/** A crystal does not occlude, so a node never blocks the routes of others. */
	public static final Block CRYSTAL_NODE = block("crystal_node", CrystalNodeBlock::new, BlockBehaviour.Properties.of().noOcclusion());

	/**
	 * These must follow the block fields, because item() reads each block's registered id.
	 */
	public static final Item ASTRAL_MINERAL_ITEM = item(ASTRAL_MINERAL);
	public static final Item ASTRAL_CLUSTER_ITEM = item(ASTRAL_CLUSTER);
	public static final Item CRYSTAL_NODE_ITEM = item(CRYSTAL_NODE);

	/**
	 * One block entity type serves both the mineral and the cluster blocks, so both are drawn and
	 * stored through the same AstralMineralBlockEntity.
	 */
	private static final BlockEntityType<AstralMineralBlockEntity> MINERAL_ENTITY_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
			id("astral_mineral"), new BlockEntityType<>(AstralMineralBlockEntity::new, Set.of(ASTRAL_MINERAL, ASTRAL_CLUSTER)));
	/** The block entity type both astral blocks place. */
	public static final Supplier<BlockEntityType<AstralMineralBlockEntity>> MINERAL_ENTITY = () -> MINERAL_ENTITY_TYPE;
	public static final BlockEntityType<CrystalNodeBlockEntity> CRYSTAL_NODE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
			id("crystal_node"), new BlockEntityType<>(CrystalNodeBlockEntity::new, Set.of(CRYSTAL_NODE)));
	/**
	 * Registered under the vanilla feature set, so the Nexus menu type is always enabled.
	 */
	public static final MenuType<NexusMenu> NEXUS_MENU = Registry.register(BuiltInRegistries.MENU, id("nexus"),
			new MenuType<>(NexusMenu::new, FeatureFlags.VANILLA_SET));

	private AstralContent() {
	}

	/** Called by the start, so that the content is registered before the game uses it. */
	public static void register() {
	}

	private static Block block(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
		// The same id is used for both the properties' resource key and the registry entry, so the
		// block's own key and its registry name agree. The key is set before the factory builds
		// the block.
		return Registry.register(BuiltInRegistries.BLOCK, id(path), factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id(path)))));
	}

	private static Item item(Block block) {
		final var id = BuiltInRegistries.BLOCK.getKey(block);
		// The item reuses the block's id, so the crystal_node block gets a crystal_node item in
		// the same namespace.
		return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
	}

	private static Identifier id(String path) {
		// Every id in this class is built in the mod's namespace from a plain path.
		return Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, path);
	}
}
