/*
 * Defines an item whose client setup passes the extension returned by
 * AstralMineralClient.itemExtension() to the consumer given to initializeClient.
 */
package com.talsatia.astralrepository.platform;

import com.talsatia.astralrepository.client.AstralMineralClient;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class AstralItem extends Item {
    public AstralItem(Properties properties) {
        super(properties);
    }

    /**
     * Each call hands the consumer exactly one extension and nothing else.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(AstralMineralClient.itemExtension());
    }
}
