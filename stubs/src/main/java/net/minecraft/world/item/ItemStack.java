// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: item, count and data components kept in plain fields.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    // Codecs go through the NBT form of save/parse and convert it into the target format.
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            if (!validCodecCount(stack.getCount())) return DataResult.error(() -> "Count out of range: " + stack.getCount());
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, stack.save(null)));
        }
        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            Optional<ItemStack> stack = ItemStack.parse(null, ops.convertTo(NbtOps.INSTANCE, input));
            if (stack.isEmpty()) return DataResult.error(() -> "Not an item stack: " + input);
            if (!validCodecCount(stack.get().getCount())) return DataResult.error(() -> "Count out of range: " + input);
            return DataResult.success(Pair.of(stack.get(), ops.empty()));
        }
    };
    public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(ItemStack::validateStrict);
    /**
     * Accepts an empty stack both ways (count 0, no NBT), where Minecraft's STREAM_CODEC throws;
     * the rest travels as the NBT of save, not as an item id and component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> { buf.writeVarInt(stack.getCount()); if (!stack.isEmpty()) buf.writeNbt((CompoundTag) stack.save(buf.registryAccess())); },
            buf -> { int count = buf.readVarInt(); if (count <= 0) return EMPTY; ItemStack s = parseOptional(buf.registryAccess(), buf.readNbt()); s.setCount(count); return s; });
    // The one count limit of the codecs (1 to 99).
    private static boolean validCodecCount(int count) { return count >= 1 && count <= 99; }
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        return stack.getCount() > stack.getMaxStackSize() ? DataResult.error(() -> "Item stack with stack size of " + stack.getCount() + " was larger than maximum: " + stack.getMaxStackSize()) : DataResult.success(stack);
    }
    public static StreamCodec<RegistryFriendlyByteBuf, ItemStack> validatedStreamCodec(StreamCodec<RegistryFriendlyByteBuf, ItemStack> codec) {
        return StreamCodec.of((buf, stack) -> { validateStrict(stack).getOrThrow(); codec.encode(buf, stack); }, codec::decode);
    }
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.defaultComponents());
    }
    private ItemStack(ItemStack from, Item item, int count) {
        this.item = item; this.count = count; this.components = new LinkedHashMap<>(from.components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && getCount() > max) setCount(max); }
    public void consume(int amount, LivingEntity entity) { if (!(entity instanceof net.minecraft.world.entity.player.Player player && player.hasInfiniteMaterials())) shrink(amount); }
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(this, item, count); }
    public ItemStack copyWithCount(int count) { if (isEmpty()) return EMPTY; ItemStack c = copy(); c.setCount(count); return c; }
    public ItemStack copyAndClear() { ItemStack c = copy(); setCount(0); return c; }
    public ItemStack transmuteCopy(ItemLike item) { return transmuteCopy(item, getCount()); }
    public ItemStack transmuteCopy(ItemLike item, int count) { return isEmpty() ? EMPTY : new ItemStack(this, item.asItem(), count); }
    public boolean is(Item item) { return getItem() == item; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    /**
     * Always false: the predicate is never tested, unlike Minecraft's, which tests it on the
     * item's holder.
     */
    public boolean is(java.util.function.Predicate<net.minecraft.core.Holder<Item>> predicate) { return false; }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) { return set(type, updater.apply(getOrDefault(type, fallback))); }

    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) return DataComponentPatch.EMPTY;
        Map<DataComponentType<?>, Object> defaults = item.defaultComponents();
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet())
            if (!Objects.equals(defaults.get(e.getKey()), e.getValue())) patch.set(rawType(e.getKey()), e.getValue());
        for (DataComponentType<?> type : defaults.keySet()) if (!components.containsKey(type)) patch.remove(type);
        return patch.build();
    }
    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) return;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get()); else components.remove(e.getKey());
        }
    }
    @SuppressWarnings("unchecked")
    private static DataComponentType<Object> rawType(DataComponentType<?> type) { return (DataComponentType<Object>) type; }
    public int getMaxStackSize() { return isEmpty() ? 64 : getOrDefault(DataComponents.MAX_STACK_SIZE, item.getDefaultMaxStackSize()); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Reads the item's durability field and ignores any MAX_DAMAGE component on the stack, which
     * Minecraft's reads instead.
     */
    public int getMaxDamage() { return isEmpty() ? 0 : item.defaultMaxDamage(); }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    /**
     * No Unbreaking reduction and no break sound or particles, unlike Minecraft's; at max damage
     * the stack just shrinks by one.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity instanceof net.minecraft.world.entity.player.Player player && player.hasInfiniteMaterials()) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) shrink(1);
    }
    public boolean hurtEnemy(LivingEntity target, net.minecraft.world.entity.player.Player attacker) { return getItem().hurtEnemy(this, target, attacker); }
    public void postHurtEnemy(LivingEntity target, net.minecraft.world.entity.player.Player attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(BlockState state) { return isEmpty() ? 1.0F : item.getDestroySpeed(this, state); }
    // Mining a block with this stack: the item's mineBlock (a tool wears), counted as the item's use.
    public void mineBlock(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        if (!isEmpty() && item.mineBlock(this, level, state, pos, player)) player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(item));
    }
    public int getBurnTime(net.minecraft.world.item.crafting.RecipeType<?> recipeType) { return isEmpty() ? 0 : net.neoforged.neoforge.event.EventHooks.getItemBurnTime(this, item.getBurnTime(this, recipeType)); }
    public boolean isEnchanted() { ItemEnchantments e = get(DataComponents.ENCHANTMENTS); return e != null && !e.isEmpty(); }
    public boolean isEnchantable() { return !isEmpty() && item.isEnchantable(this) && !isEnchanted(); }
    public boolean hasFoil() { Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE); return glint != null ? glint : !isEmpty() && item.isFoil(this); }
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public int getEnchantmentLevel(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) { return getEnchantments().getLevel(enchantment); }
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        // An enchanted book keeps its enchantments as stored ones.
        DataComponentType<ItemEnchantments> type = is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(type, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(type, m.toImmutable());
    }
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return getItem().use(level, player, hand); }
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity entity) { return isEmpty() ? this : item.finishUsingItem(this, level, entity); }
    public void releaseUsing(net.minecraft.world.level.Level level, LivingEntity entity, int timeLeft) { if (!isEmpty()) item.releaseUsing(this, level, entity, timeLeft); }
    public void onUseTick(net.minecraft.world.level.Level level, LivingEntity entity, int remaining) { if (!isEmpty()) item.onUseTick(level, entity, this, remaining); }
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) { if (!isEmpty()) item.inventoryTick(this, level, entity, slot, selected); }
    public boolean useOnRelease() { return item instanceof CrossbowItem; }
    /**
     * Only forwards to the item; Minecraft's also checks adventure-mode placement and awards the
     * item-used stat on success.
     */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return isEmpty() ? net.minecraft.world.InteractionResult.PASS : item.useOn(context); }
    /**
     * The item's fixed rarity; Minecraft's reads the RARITY component and raises it one step for
     * an enchanted stack.
     */
    public Rarity getRarity() { return isEmpty() ? Rarity.COMMON : item.rarity(); }
    public int getUseDuration(LivingEntity entity) { return isEmpty() ? 0 : item.getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return isEmpty() ? UseAnim.NONE : item.getUseAnimation(this); }
    public FoodProperties getFoodProperties(LivingEntity entity) { return isEmpty() ? null : item.getFoodProperties(this, entity); }
    public boolean hasCraftingRemainingItem() { return !isEmpty() && item.hasCraftingRemainingItem(); }
    public ItemStack getCraftingRemainingItem() { return hasCraftingRemainingItem() ? new ItemStack(item.getCraftingRemainingItem()) : EMPTY; }
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers modifiers = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Fires no ItemAttributeModifierEvent, which NeoForge's posts on the result.
        return modifiers.modifiers().isEmpty() && !isEmpty() ? getItem().getDefaultAttributeModifiers() : modifiers;
    }
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) return name;
        name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    /** The name, the item's own lines, the host's (stored and applied enchantments, lore), then ItemTooltipEvent's handlers. */
    public List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // Leaves out lines Minecraft's adds, such as attribute modifiers, unbreakable and the
        // advanced-mode durability and item id.
        List<Component> lines = new java.util.ArrayList<>(List.of(getHoverName()));
        getItem().appendHoverText(this, context, lines, flag);
        getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).addToTooltip(context, lines::add, flag);
        getEnchantments().addToTooltip(context, lines::add, flag);
        lines.addAll(getOrDefault(DataComponents.LORE, ItemLore.EMPTY).styledLines());
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context)).getToolTip();
    }
    /**
     * Always null: no provider is looked up, unlike NeoForge's, which asks the capabilities
     * registered for the item.
     */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) { return null; }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    // NBT form: id, count and the components changed from the item's defaults ("!" + id marks a removed default).
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // An empty stack saves with the AIR item's id and count 0; Minecraft's throws instead.
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag parts = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : getComponentsPatch().entrySet()) {
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString();
            if (e.getValue().isEmpty()) { parts.put("!" + key, new CompoundTag()); continue; }
            Tag value = encodeComponent(e.getKey(), e.getValue().get());
            // A component that cannot be encoded is left out silently, where Minecraft's save
            // throws on a failed encode.
            if (value != null) parts.put(key, value);
        }
        if (!parts.isEmpty()) tag.put("components", parts);
        return tag;
    }
    @SuppressWarnings("unchecked")
    private static Tag encodeComponent(DataComponentType<?> type, Object value) {
        if (type.codec() != null) return ((Codec<Object>) type.codec()).encodeStart(NbtOps.INSTANCE, value).result().orElse(null);
        if (value instanceof CustomData data) return data.copyTag();
        if (value instanceof Component text) return StringTag.valueOf(text.getString());
        if (value instanceof ItemLore lore) {
            ListTag lines = new ListTag();
            for (Component line : lore.lines()) lines.add(StringTag.valueOf(line.getString()));
            return lines;
        }
        if (value instanceof ItemEnchantments enchantments) {
            CompoundTag levels = new CompoundTag();
            for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet())
                e.getKey().unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), e.getValue()));
            return levels;
        }
        if (value instanceof PotionContents contents) {
            CompoundTag potion = new CompoundTag();
            contents.potion().flatMap(Holder::unwrapKey).ifPresent(k -> potion.putString("potion", k.location().toString()));
            contents.customColor().ifPresent(c -> potion.putInt("custom_color", c));
            return potion;
        }
        return null;
    }
    @SuppressWarnings("unchecked")
    private void decodeComponent(DataComponentType<?> type, String path, Tag value) {
        DataComponentType<Object> t = (DataComponentType<Object>) type;
        if (type.codec() != null) { ((Codec<Object>) type.codec()).parse(NbtOps.INSTANCE, value).result().ifPresent(v -> set(t, v)); return; }
        CompoundTag c = value instanceof CompoundTag ct ? ct : new CompoundTag();
        switch (path) {
            case "custom_data", "entity_data" -> set(t, CustomData.of(c));
            // Data files write a name as a JSON text component; the stand-in's own saves hold the plain text.
            case "custom_name", "item_name" -> set(t, value.getAsString().startsWith("{")
                    ? Component.Serializer.fromJson(value.getAsString(), null) : Component.literal(value.getAsString()));
            case "lore" -> {
                List<Component> lore = new java.util.ArrayList<>();
                // Each lore line becomes literal text, even a JSON line from a data file;
                // Minecraft's parses lore lines as text components.
                if (value instanceof ListTag lines) for (int i = 0; i < lines.size(); i++) lore.add(Component.literal(lines.getString(i)));
                set(t, new ItemLore(lore));
            }
            case "enchantments", "stored_enchantments" -> {
                ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                for (String id : c.getAllKeys()) BuiltInRegistries.<Enchantment>getOrCreate(Registries.ENCHANTMENT).getHolder(ResourceLocation.parse(id)).ifPresent(h -> levels.set(h, c.getInt(id)));
                set(t, levels.toImmutable());
            }
            case "potion_contents" -> {
                Optional<Holder<Potion>> potion = c.contains("potion") ? BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(c.getString("potion"))).map(h -> h) : Optional.empty();
                set(t, new PotionContents(potion, c.contains("custom_color") ? Optional.of(c.getInt("custom_color")) : Optional.empty(), List.of()));
            }
            default -> {}
        }
    }
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag out = prefix instanceof CompoundTag c ? c : new CompoundTag();
        CompoundTag saved = (CompoundTag) save(registries);
        for (String key : saved.getAllKeys()) out.put(key, saved.get(key));
        return out;
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), c.contains("count") ? c.getInt("count") : 1);
        CompoundTag parts = c.getCompound("components");
        for (String key : parts.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) continue;
            if (removed) stack.components.remove(type); else stack.decodeComponent(type, typeId.getPath(), parts.get(key));
        }
        return Optional.of(stack);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) { return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
