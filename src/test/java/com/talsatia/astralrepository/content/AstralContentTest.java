/*
 * Checks that starting the mod registers the two astral mineral blocks with matching block items.
 * It also checks that each block, once placed, carries the shared mineral block entity and is
 * drawn as an animated entity block. Finally it checks that the client start bound that block
 * entity type to its renderer.
 */
package com.talsatia.astralrepository.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talsatia.astralrepository.client.AstralMineralRenderer;

import example.Host;

import java.util.List;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.RenderShape;

import org.junit.jupiter.api.Test;

class AstralContentTest {
	@Test
	void startRegistersBothMineralsAndEachPlacesItsBlockEntity() {
		ServerLevel level = Host.startServer().overworld();
		BlockPos pos = new BlockPos(7, 70, 7);
		// Both blocks are placed at the same position in turn, so the second replaces the first.
		for (String name : List.of("astral_mineral", "astral_cluster")) {
			Identifier id = Identifier.fromNamespaceAndPath("astral_repository", name);
			var block = BuiltInRegistries.BLOCK.getValue(id);
			assertSame(block, ((BlockItem) BuiltInRegistries.ITEM.getValue(id)).getBlock());
			level.setBlockAndUpdate(pos, block.defaultBlockState());
			// Both blocks share the one MINERAL_ENTITY type.
			var entity = assertInstanceOf(AstralMineralBlockEntity.class, level.getBlockEntity(pos));
			assertSame(AstralContent.MINERAL_ENTITY.get(), entity.getType());
			assertEquals(RenderShape.ENTITYBLOCK_ANIMATED, level.getBlockState(pos).getRenderShape());
		}
		// The client start gave the block entity type its renderer.
		var renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(new BlockRenderDispatcher()));
		// The renderer map is built afresh from the registered providers, so this check sees what
		// the client start registered.
		assertInstanceOf(AstralMineralRenderer.class, renderers.get(AstralContent.MINERAL_ENTITY.get()));
	}
}
