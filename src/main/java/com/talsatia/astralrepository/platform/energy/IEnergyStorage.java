package com.talsatia.astralrepository.platform.energy;

/** Stored energy in FE, in the shape NeoForge gives it. */
public interface IEnergyStorage {
    /** Returns the amount received. */
    int receiveEnergy(int amount, boolean simulate);

    /** Returns the amount extracted. */
    int extractEnergy(int amount, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
