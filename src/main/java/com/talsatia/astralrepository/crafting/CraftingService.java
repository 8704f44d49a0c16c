package com.talsatia.astralrepository.crafting;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** The network's autocrafting; for now the log the crafting code writes to. */
public class CraftingService {
    public static final Logger LOGGER = LogUtils.getLogger();
}
