package com.talsatia.astralrepository.content;

import com.talsatia.astralrepository.AstralRepository;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The mod's blocks, their items and block entity type; loading the class registers them. */
public final class AstralContent {
	public static final Block ASTRAL_MINERAL = block("astral_mineral", AstralMineralBlock::new,
			BlockBehaviour.Properties.of().strength(1.5f));
	public static final Block ASTRAL_CLUSTER = block("astral_cluster", properties -> new AstralClusterBlock(7f, 3f, properties),
			BlockBehaviour.Properties.of().noOcclusion().strength(1.5f).lightLevel(state -> 5));

	public static final Item ASTRAL_MINERAL_ITEM = item(ASTRAL_MINERAL);
	public static final Item ASTRAL_CLUSTER_ITEM = item(ASTRAL_CLUSTER);

	private static final BlockEntityType<AstralMineralBlockEntity> MINERAL_ENTITY_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
			id("astral_mineral"), new BlockEntityType<>(AstralMineralBlockEntity::new, Set.of(ASTRAL_MINERAL, ASTRAL_CLUSTER)));
	/** The block entity type both astral blocks place. */
	public static final Supplier<BlockEntityType<AstralMineralBlockEntity>> MINERAL_ENTITY = () -> MINERAL_ENTITY_TYPE;

	private AstralContent() {
	}

	/** Called by the start, so that the content is registered before the game uses it. */
	public static void register() {
	}

	private static Block block(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
		return Registry.register(BuiltInRegistries.BLOCK, id(path), factory.apply(properties.setId(ResourceKey.create(Registries.BLOCK, id(path)))));
	}

	private static Item item(Block block) {
		final var id = BuiltInRegistries.BLOCK.getKey(block);
		return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, path);
	}
}
