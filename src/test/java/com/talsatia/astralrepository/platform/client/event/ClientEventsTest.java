/*
 * Checks that tooltip factories registered through RegisterClientTooltipComponentFactoriesEvent
 * are answered by Fabric's ClientTooltipComponentCallback invoker. Each tooltip data type should
 * be drawn by its own factory, and a type with no registered factory should give null.
 */
package com.talsatia.astralrepository.platform.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.junit.jupiter.api.Test;

class ClientEventsTest {
    record Stock(int count) implements TooltipComponent {}
    record Route(int legs) implements TooltipComponent {}
    /**
     * Drawn is a record, so assertEquals compares the drawn text rather than object identity.
     */
    record Drawn(String text) implements ClientTooltipComponent {}

    @Test
    void eachTooltipFactoryAnswersForItsOwnTypeAndLeavesOthersAlone() {
        RegisterClientTooltipComponentFactoriesEvent event = new RegisterClientTooltipComponentFactoriesEvent();
        event.register(Stock.class, stock -> new Drawn("stock " + stock.count()));
        event.register(Route.class, route -> new Drawn("route " + route.legs()));
        // The invoker is read only after both register calls, so it has to reflect registrations
        // made through the event object.
        ClientTooltipComponentCallback host = ClientTooltipComponentCallback.EVENT.invoker();
        assertEquals(new Drawn("stock 5"), host.getComponent(new Stock(5)));
        assertEquals(new Drawn("route 2"), host.getComponent(new Route(2)));
        // An anonymous TooltipComponent is neither Stock nor Route, so no factory applies and null
        // is expected.
        assertNull(host.getComponent(new TooltipComponent() {}));
    }
}
