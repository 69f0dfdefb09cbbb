/*
 * Decodes a saved palette list into block states, using one of two formats chosen by the model's
 * prefix string. A result is accepted only if encoding the states again reproduces the saved tags
 * exactly, so lossy or unfamiliar entries are refused. For one prefix, a list codec is fetched
 * through a reflective static getter on a class loaded by the carriage's own class loader, and it
 * is cached per carriage class. For the other prefix, each compound is read and written with
 * NbtUtils. Every failure, including the wrong thread or a palette longer than MAX_PALETTE,
 * returns empty.
 */
package net.lorvifen.npc.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decodes a saved contraption palette with the block-state format of the Create
 * build that owns the carriage. Every entry is decoded and re-encoded, and the
 * palette is rejected unless the result matches the original exactly.
 */
public final class NpcCreateColdPaletteDecoder {
    /**
     * Largest palette read will decode.
     */
    public static final int MAX_PALETTE = 4_096;
    /**
     * Cached per carriage runtime class. It is empty when the class name does not match or the
     * codec field cannot be reached, so a failed lookup is not retried for that class.
     */
    private static final ClassValue<Optional<Codec<?>>> CARRIAGE_CODECS =
            new ClassValue<>() {
                @Override
                protected Optional<Codec<?>> computeValue(Class<?> type) {
                    if (!type.getName().equals(
                            "com.zurrtum.create.content.trains.entity.Carriage")) {
                        return Optional.empty();
                    }
                    try {
                        // The class is resolved through the carriage class's own loader without
                        // initialising it here. Reading the static field through the handle may
                        // still initialise it.
                        Class<?> owner = Class.forName(
                                "com.zurrtum.create.foundation.codec.CreateCodecs",
                                false, type.getClassLoader());
                        MethodHandle getter = MethodHandles.publicLookup()
                                .findStaticGetter(owner, "BLOCK_STATE_LIST_CODEC", Codec.class);
                        return Optional.of((Codec<?>) getter.invoke());
                    } catch (VirtualMachineError | ThreadDeath fatal) {
                        throw fatal;
                    } catch (Throwable unknown) {
                        return Optional.empty();
                    }
                }
            };

    private NpcCreateColdPaletteDecoder() {
    }

    @SuppressWarnings("unchecked")
    public static Optional<List<BlockState>> read(ServerLevel level,
                                                  NpcCreateTrainAccess.Model model,
                                                  ListTag palette) {
        if (level == null
                || !level.getServer().isSameThread()
                || model == null
                || palette == null
                || palette.size() > MAX_PALETTE) {
            return Optional.empty();
        }
        try {
            if (model.prefix().equals("com.zurrtum.create")) {
                Optional<Codec<?>> value = CARRIAGE_CODECS.get(model.carriage().getClass());
                if (value.isEmpty()) {
                    return Optional.empty();
                }
                Codec<List<BlockState>> codec = (Codec<List<BlockState>>) value.get();
                DynamicOps<Tag> ops = level.registryAccess()
                        .createSerializationContext(NbtOps.INSTANCE);
                // The size check rejects decodes that drop or merge entries, e.g. a 10-tag palette
                // that decodes to 9 states.
                Optional<List<BlockState>> decoded = codec.parse(ops, palette).result();
                if (decoded.isEmpty() || decoded.get().size() != palette.size()) {
                    return Optional.empty();
                }
                List<BlockState> states = List.copyOf(decoded.get());
                if (states.stream().anyMatch(Objects::isNull)) {
                    return Optional.empty();
                }
                // The round trip requires the encoded list to equal the input, so entries the
                // codec would normalise or lose make the whole palette fail.
                Optional<Tag> encoded = codec.encodeStart(ops, states).result();
                return encoded.isPresent() && encoded.get().equals(palette)
                        ? Optional.of(states) : Optional.empty();
            }
            if (!model.prefix().equals("com.simibubi.create")) {
                return Optional.empty();
            }
            ArrayList<BlockState> states = new ArrayList<>(palette.size());
            for (Tag raw : palette) {
                if (!(raw instanceof CompoundTag tag)) {
                    return Optional.empty();
                }
                // Writing the state back and comparing it with the input tag rejects any entry the
                // read did not reproduce exactly, such as one whose block or properties were
                // replaced during reading.
                BlockState state = NbtUtils.readBlockState(
                        level.holderLookup(Registries.BLOCK), tag);
                if (!NbtUtils.writeBlockState(state).equals(tag)) {
                    return Optional.empty();
                }
                states.add(state);
            }
            return Optional.of(List.copyOf(states));
        } catch (RuntimeException | LinkageError unknown) {
            return Optional.empty();
        }
    }
}
