package com.talsatia.astralrepository.platform.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ClientEventsTest {
    record Stock(int count) implements TooltipComponent {}
    record Route(int legs) implements TooltipComponent {}
    record Drawn(String text) implements ClientTooltipComponent {}

    static final class TestMenu extends AbstractContainerMenu {
        TestMenu(MenuType<TestMenu> type, int id) { super(type, id); }
        @Override public boolean stillValid(Player player) { return true; }
    }

    static final class TestScreen extends Screen implements MenuAccess<TestMenu> {
        private final TestMenu menu;
        TestScreen(TestMenu menu, Component title) { super(title); this.menu = menu; }
        @Override public TestMenu getMenu() { return menu; }
    }

    @Test
    void aMenuTypeOpensTheScreenRegisteredForIt() {
        MenuType<TestMenu> registered = new MenuType<>((id, inventory) -> null);
        MenuType<TestMenu> other = new MenuType<>((id, inventory) -> null);
        new RegisterMenuScreensEvent().<TestMenu, TestScreen>register(registered, (menu, inventory, title) -> new TestScreen(menu, title));
        TestMenu menu = new TestMenu(registered, 7);
        Screen screen = MenuScreens.create(registered, menu, null, Component.literal("Nexus"));
        assertSame(menu, assertInstanceOf(TestScreen.class, screen).getMenu());
        assertEquals("Nexus", screen.getTitle().getString());
        assertNull(MenuScreens.create(other, new TestMenu(other, 8), null, Component.literal("Other")));
    }

    @Test
    void eachTooltipFactoryAnswersForItsOwnTypeAndLeavesOthersAlone() {
        RegisterClientTooltipComponentFactoriesEvent event = new RegisterClientTooltipComponentFactoriesEvent();
        event.register(Stock.class, stock -> new Drawn("stock " + stock.count()));
        event.register(Route.class, route -> new Drawn("route " + route.legs()));
        ClientTooltipComponentCallback host = ClientTooltipComponentCallback.EVENT.invoker();
        assertEquals(new Drawn("stock 5"), host.getComponent(new Stock(5)));
        assertEquals(new Drawn("route 2"), host.getComponent(new Route(2)));
        assertNull(host.getComponent(new TooltipComponent() {}));
    }

    @Test
    void tintSourcesReachTheHostsRegistries() {
        List<BlockTintSource> tints = List.of(state -> 0x3366FF);
        new RegisterColorHandlersEvent.BlockTintSources().register(tints, Blocks.STONE, Blocks.GLASS);
        assertEquals(tints, BlockColorRegistry.get(Blocks.GLASS));
        assertEquals(tints, BlockColorRegistry.get(Blocks.STONE));

        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", "test_tint");
        MapCodec<ItemTintSource> codec = new MapCodec<>() {};
        new RegisterColorHandlersEvent.ItemTintSources().register(id, codec);
        assertSame(codec, net.minecraft.client.color.item.ItemTintSources.ID_MAPPER.getValue(id));
    }
}
