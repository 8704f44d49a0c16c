/*
 * Record bundling the Brigadier command dispatcher with the command build context, with getters
 * for handlers that add commands to that dispatcher.
 */
package com.talsatia.astralrepository.platform.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;

public record RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher,
                                    CommandBuildContext buildContext) {
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public CommandBuildContext getBuildContext() {
        return buildContext;
    }
}
