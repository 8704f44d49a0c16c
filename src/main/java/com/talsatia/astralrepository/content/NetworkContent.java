package com.talsatia.astralrepository.content;

import com.talsatia.astralrepository.AstralRepository;
import com.talsatia.astralrepository.menu.NexusMenu;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The crystal node, its block entity type and the Nexus menu type; loading the class registers them. */
public final class NetworkContent {
	/** A crystal does not occlude, so a node never blocks the routes of others. */
	public static final Block CRYSTAL_NODE = Registry.register(BuiltInRegistries.BLOCK, id("crystal_node"), new CrystalNodeBlock(
			BlockBehaviour.Properties.of().noOcclusion().setId(ResourceKey.create(Registries.BLOCK, id("crystal_node")))));
	public static final BlockEntityType<CrystalNodeBlockEntity> CRYSTAL_NODE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
			id("crystal_node"), new BlockEntityType<>(CrystalNodeBlockEntity::new, Set.of(CRYSTAL_NODE)));
	public static final MenuType<NexusMenu> NEXUS_MENU = Registry.register(BuiltInRegistries.MENU, id("nexus"), new MenuType<>(NexusMenu::new));

	private NetworkContent() {
	}

	/** Called by the start, so that the content is registered before the game uses it. */
	public static void register() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, path);
	}
}
