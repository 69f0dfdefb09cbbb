// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.Transaction;

public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    default int getAmountAsInt(int index) {
        return (int) Math.min(Integer.MAX_VALUE, getAmountAsLong(index));
    }

    /** Returns how much was inserted. */
    int insert(int index, T resource, int amount, Transaction transaction);

    /** Returns how much was extracted. */
    int extract(int index, T resource, int amount, Transaction transaction);
}
