/*
 * Adds a per-block-entity factory identity string that persists with the block entity. The
 * interface methods bind or read the identity into a lazily made NpcFactoryIdentityData and report
 * it back. The load hooks feed stored data in, covering both ValueInput loading and the static
 * CompoundTag factory. The save hook writes the data's snapshot out when there is one.
 */
package net.lorvifen.npc.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import net.lorvifen.npc.NpcFactoryBlockIdentity;
import net.lorvifen.npc.NpcFactoryIdentityData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a factory identity to every block entity, stored under the LorvifenNpcFactoryIdentity key. The
 * data object is created only on the first bind or read, so untouched block entities save nothing
 * extra.
 */
@Mixin(BlockEntity.class)
public abstract class NpcFactoryBlockIdentityMixin implements NpcFactoryBlockIdentity {
    @Unique private NpcFactoryIdentityData dnpc$factoryIdentity;

    @Override public String dnpcFactoryIdentity() {
        // With no data object, the empty string is returned rather than null.
        return dnpc$factoryIdentity == null ? "" : dnpc$factoryIdentity.identity();
    }

    @Override public void dnpcFactoryBindIdentity(String identity) {
        if (dnpc$factoryIdentity == null) dnpc$factoryIdentity = new NpcFactoryIdentityData();
        dnpc$factoryIdentity.bind(identity);
    }

    @Override public void dnpcFactoryReadIdentity(Tag value) {
        // loadStatic passes input.get for the key, which is null when the key is missing. This
        // guard stops such block entities from gaining a data object.
        if (value == null) return;
        if (dnpc$factoryIdentity == null) dnpc$factoryIdentity = new NpcFactoryIdentityData();
        dnpc$factoryIdentity.read(value);
    }

    /**
     * This runs at HEAD of both load paths. The value is read through Codec.PASSTHROUGH as a
     * Dynamic and then converted to an NBT Tag for read.
     */
    @Inject(method = {"loadWithComponents", "loadCustomOnly"}, at = @At("HEAD"), remap = false)
    private void dnpc$loadFactoryIdentity(ValueInput input, CallbackInfo callback) {
        input.read("LorvifenNpcFactoryIdentity", Codec.PASSTHROUGH).ifPresent(value ->
                dnpcFactoryReadIdentity(value.convert(NbtOps.INSTANCE).getValue()));
    }

    /**
     * This runs at RETURN so the key is added after the vanilla save has written its own fields.
     */
    @Inject(method = {"saveWithoutMetadata(Lnet/minecraft/world/level/storage/ValueOutput;)V", "saveCustomOnly(Lnet/minecraft/world/level/storage/ValueOutput;)V"}, at = @At("RETURN"), remap = false)
    private void dnpc$saveFactoryIdentity(ValueOutput output, CallbackInfo callback) {
        if (dnpc$factoryIdentity == null) return;
        // A null snapshot writes nothing, so the key is left out of the saved data.
        Tag value = dnpc$factoryIdentity.snapshot();
        if (value != null) output.store("LorvifenNpcFactoryIdentity", Codec.PASSTHROUGH, new Dynamic<>(NbtOps.INSTANCE, value));
    }

    @Inject(method = "loadStatic", at = @At("RETURN"), remap = false)
    private static void dnpc$loadStaticFactoryIdentity(BlockPos position, BlockState state, CompoundTag input, HolderLookup.Provider holders, CallbackInfoReturnable<BlockEntity> callback) {
        // The instanceof test also filters out a null result when loadStatic could not create a
        // block entity.
        if (callback.getReturnValue() instanceof NpcFactoryBlockIdentity identity) {
            identity.dnpcFactoryReadIdentity(input.get("LorvifenNpcFactoryIdentity"));
        }
    }
}
