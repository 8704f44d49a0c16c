/*
 * Forwards menu-type-to-screen factory registration straight to the game's MenuScreens registry;
 * the screen type must be both a Screen and a MenuAccess for that menu type.
 */
package com.talsatia.astralrepository.platform.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class RegisterMenuScreensEvent {
    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<M> type,
            MenuScreens.ScreenConstructor<M, U> factory
    ) {
        MenuScreens.register(type, factory);
    }
}
