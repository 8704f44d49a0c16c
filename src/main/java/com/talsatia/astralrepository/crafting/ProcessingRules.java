package com.talsatia.astralrepository.crafting;

/** Rules by which a generic machine processes its inputs. */
public final class ProcessingRules {
    private ProcessingRules() {
    }

    /** One machine's rule; MachineInventory.find receives it without reading anything from it. */
    public interface Rule {
    }
}
