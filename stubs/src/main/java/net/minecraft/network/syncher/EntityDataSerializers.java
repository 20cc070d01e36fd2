// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the value kinds entities synch.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        @Override public StreamCodec<FriendlyByteBuf, CompoundTag> codec() { return StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt); }
        @Override public CompoundTag copy(CompoundTag value) { return value.copy(); }
    };
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType(StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.forValueType(StreamCodec.of((b, v) -> b.writeOptional(v, FriendlyByteBuf::writeBlockPos), b -> b.readOptional(FriendlyByteBuf::readBlockPos)));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType(StreamCodec.of((b, v) -> b.writeOptional(v, FriendlyByteBuf::writeUUID), b -> b.readOptional(FriendlyByteBuf::readUUID)));
    public static final EntityDataSerializer<Direction> DIRECTION = EntityDataSerializer.forValueType(StreamCodec.of(FriendlyByteBuf::writeEnum, b -> b.readEnum(Direction.class)));
    /**
     * codec() returns null here, where Minecraft's text component serializer has a working stream
     * codec.
     */
    public static final EntityDataSerializer<Component> COMPONENT = () -> null;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        // No stream codec here, unlike Minecraft's item stack serializer; copy still copies the
        // stack.
        @Override public StreamCodec<FriendlyByteBuf, ItemStack> codec() { return null; }
        @Override public ItemStack copy(ItemStack value) { return value.copy(); }
    };
    /**
     * codec() returns null here; Minecraft's block state serializer encodes states by registry id.
     */
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = () -> null;
}
