// Stand-in for Minecraft's net.minecraft.world.item.Item: keeps what its Properties set (stack size, durability, rarity, default components); a food is eaten, the other use hooks answer neutrally (a block is dug at speed 1).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final Map<DataComponentType<?>, Object> components;
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize; this.maxDamage = properties.maxDamage; this.rarity = properties.rarity;
        this.components = new LinkedHashMap<>(properties.components);
    }
    public Item asItem() { return this; }
    Map<DataComponentType<?>, Object> defaultComponents() { return components; }
    public net.minecraft.core.component.DataComponentMap components() { return new net.minecraft.core.component.DataComponentMap(java.util.Collections.unmodifiableMap(components)); }
    int defaultMaxDamage() { return maxDamage; }
    // For the host: applies a ModifyDefaultComponentsEvent patch to this item's default components.
    public void applyDefaultComponentPatch(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get()); else components.remove(e.getKey());
        }
    }
    public int getDefaultMaxStackSize() { Object size = components.get(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE); return size instanceof Integer i ? i : maxStackSize; }
    public int getMaxStackSize(ItemStack stack) { return stack.getMaxStackSize(); }
    public int getMaxDamage(ItemStack stack) { return stack.getMaxDamage(); }
    public Rarity rarity() { return rarity; }
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return stack.get(net.minecraft.core.component.DataComponents.FOOD); }
    /**
     * Always null here, as Properties has no craft remainder setter; Minecraft's returns the
     * remainder set through its Properties.
     */
    public Item getCraftingRemainingItem() { return null; }
    public boolean hasCraftingRemainingItem() { return false; }
    /**
     * Every item counts as enabled, whatever set is passed; Minecraft's checks the item's required
     * feature flags against it.
     */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet enabledFeatures) { return true; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    // A food starts being eaten when the player can eat it (or always, where the food says so).
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.getFoodProperties(player);
        if (food == null) return InteractionResultHolder.pass(stack);
        if (!player.canEat(food.canAlwaysEat())) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    // At the end of its eating time a food feeds the eater.
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.getFoodProperties(entity);
        return food == null ? stack : entity.eat(level, stack, food);
    }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}
    public int getUseDuration(ItemStack stack, LivingEntity entity) { FoodProperties food = stack.getFoodProperties(entity); return food == null ? 0 : food.eatDurationTicks(); }
    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    public boolean isEnchantable(ItemStack stack) { return stack.getMaxStackSize() == 1 && stack.isDamageableItem(); }
    // NeoForge's furnace fuel data map, for the vanilla fuels the stand-in knows: an item's burn time in ticks.
    private static final Map<String, Integer> FUEL_BURN_TIMES = Map.of("minecraft:coal", 1600, "minecraft:charcoal", 1600, "minecraft:oak_log", 300,
            "minecraft:spruce_log", 300, "minecraft:oak_planks", 300, "minecraft:stick", 100, "minecraft:blaze_rod", 2400, "minecraft:lava_bucket", 20000);
    public int getBurnTime(ItemStack stack, net.minecraft.world.item.crafting.RecipeType<?> recipeType) { return FUEL_BURN_TIMES.getOrDefault(String.valueOf(BuiltInRegistries.ITEM.getKey(this)), 0); }
    public ItemStack applyEnchantments(ItemStack stack, List<net.minecraft.world.item.enchantment.EnchantmentInstance> enchantments) {
        // NeoForge's: a book becomes an enchanted book, which stores what it is given.
        if (stack.is(Items.BOOK)) stack = stack.transmuteCopy(Items.ENCHANTED_BOOK);
        for (net.minecraft.world.item.enchantment.EnchantmentInstance e : enchantments) stack.enchant(e.enchantment, e.level);
        return stack;
    }
    public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) { return false; }
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    /**
     * Always false, so a stack never wears from digging and ItemStack.mineBlock awards no stat;
     * Minecraft's damages a stack with a TOOL component and then returns true.
     */
    public boolean mineBlock(ItemStack stack, Level level, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) { return false; }
    /**
     * Ignores the TOOL component, which gives Minecraft's its mining speed and drop check; here
     * every block digs at speed 1 and none counts as mined with the right tool.
     */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return false; }
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) { return false; }
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) { return null; }
    // The modifiers a stack of this item gives when it sets none of its own.
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return ItemAttributeModifiers.EMPTY; }
    static ItemAttributeModifiers weaponAttributes(float damage, float speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND).build();
    }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? getClass().getSimpleName() : id.getPath(); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        /**
         * stacksTo, durability and rarity fill fields here, where Minecraft's Properties set
         * MAX_STACK_SIZE, MAX_DAMAGE and RARITY components, so these setters add nothing to
         * components().
         */
        public Properties stacksTo(int size) { this.maxStackSize = size; return this; }
        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        /**
         * Only sets this flag, which nothing reads; Minecraft's adds a FIRE_RESISTANT component.
         */
        public Properties fireResistant() { this.fireResistant = true; return this; }
        public Properties food(FoodProperties food) { return component(net.minecraft.core.component.DataComponents.FOOD, food); }
        public Properties attributes(ItemAttributeModifiers modifiers) { return component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
        /**
         * The level is ignored, unlike Minecraft's, which builds a context from its registries and
         * map data.
         */
        static TooltipContext of(Level level) { return EMPTY; }
    }
}
