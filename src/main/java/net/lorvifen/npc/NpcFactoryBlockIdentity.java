/*
 * Lets a block entity store, bind and read its factory identity string.
 */
package net.lorvifen.npc;

import net.minecraft.nbt.Tag;

public interface NpcFactoryBlockIdentity {
    String dnpcFactoryIdentity();

    void dnpcFactoryBindIdentity(String identity);

    void dnpcFactoryReadIdentity(Tag identity);
}
