// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (with NeoForge's player extension): inventory, abilities, food, experience, open menu and profile kept in plain fields; a melee attack with the attack strength and the weapon.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    protected int enchantmentSeed;
    private int score;
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    @Nullable public net.minecraft.world.entity.projectile.FishingHook fishing;
    private int attackStrengthTicker;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;

    static { net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(EntityType.PLAYER, createAttributes().build()); }
    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
            .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5).add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED);
    }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    // The display name is the one NeoForge's PlayerEvent.NameFormat gives, kept until refreshDisplayName asks again.
    @Nullable private Component displayname;
    @Override public Component getDisplayName() { if (displayname == null) refreshDisplayName(); return displayname; }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Read from the instabuild flag here; Minecraft's players answer by their game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false here; in Minecraft the game mode decides.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean isLocalPlayer() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Always true here; Minecraft refuses when both players are on the same team and that team has
     * friendly fire off.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean canInteractWithEntity(Entity entity, double buffer) { double r = entityInteractionRange() + buffer; return entity.getBoundingBox().distanceToSqr(getEyePosition()) < r * r; }
    public boolean canInteractWithBlock(BlockPos pos, double buffer) { double r = blockInteractionRange() + buffer; return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < r * r; }
    // How fast the player digs a block: the held item's speed for it times the block break speed attribute, then NeoForge's BreakSpeed (cancelled,
    // the block can't be dug).
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, @Nullable BlockPos pos) {
        // Unlike Minecraft, no haste, mining fatigue, underwater, airborne or mining efficiency
        // changes are applied before the event.
        float speed = getMainHandItem().getDestroySpeed(state) * (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state); }
    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public void increaseScore(int amount) { score += amount; }
    // items
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }
    @Override public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    // The ammunition for a ranged weapon: held in a hand, else the first in the inventory; an arrow in creative mode.
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem ranged)) return ItemStack.EMPTY;
        ItemStack held = net.minecraft.world.item.ProjectileWeaponItem.getHeldProjectile(this, ranged.getSupportedHeldProjectiles());
        if (!held.isEmpty()) return held;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ranged.getAllSupportedProjectiles().test(stack)) return stack;
        }
        return abilities.instabuild ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }
    // A thrown item, as NeoForge tosses it: made without being spawned, then ItemTossEvent, which can keep it from being spawned.
    @Nullable public ItemEntity drop(ItemStack stack, boolean retainOwnership) {
        java.util.List<ItemEntity> captured = capturedDrops;
        capturedDrops = new java.util.ArrayList<>();
        ItemEntity item = drop(stack, false, retainOwnership);
        capturedDrops = captured;
        if (item == null || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }
    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no velocity, unlike Minecraft, which throws
        // it forward or, when asked, in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        if (capturedDrops != null) capturedDrops.add(item); else level().addFreshEntity(item);
        return item;
    }
    // On death the inventory drops, unless keepInventory is on.
    @Override protected void dropEquipment() {
        super.dropEquipment();
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }
    public boolean drop(boolean fullStack) {
        ItemStack selected = inventory.getSelected();
        if (selected.isEmpty()) return false;
        ItemStack dropped = inventory.removeItem(inventory.selected, fullStack ? selected.getCount() : 1);
        return drop(dropped, true) != null;
    }
    public int getEnchantmentSeed() { return enchantmentSeed; }
    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        experienceLevel = Math.max(0, experienceLevel - levels);
        if (experienceLevel == 0) { experienceProgress = 0.0F; totalExperience = 0; }
        enchantmentSeed = random.nextInt();
    }
    // experience
    public int getXpNeededForNextLevel() { return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2; }
    public void giveExperiencePoints(int points) {
        net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange(this, points));
        if (event.isCanceled()) return;
        points = event.getAmount();
        increaseScore(points);
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + points));
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) { giveExperienceLevels(-1); experienceProgress = 1.0F + lost / getXpNeededForNextLevel(); }
            else { giveExperienceLevels(-1); experienceProgress = 0.0F; }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    public void giveExperienceLevels(int levels) {
        // Unlike Minecraft, no level-up sound plays every fifth level gained.
        experienceLevel += levels;
        if (experienceLevel < 0) { experienceLevel = 0; experienceProgress = 0.0F; totalExperience = 0; }
    }
    public void setExperienceLevels(int level) { experienceLevel = level; }
    public void setExperiencePoints(int points) {
        float max = getXpNeededForNextLevel();
        experienceProgress = Math.max(0.0F, Math.min(points, max - 1.0F)) / max;
    }
    // menus and messages
    private int containerCounter;
    /** The open menu's title, which the open-screen packet carries to the client. */
    public Component menuTitle = Component.empty();
    /**
     * This base class opens the menu much as Minecraft's server player does, but sends no
     * open-screen packet; Minecraft's own Player returns empty.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
    /**
     * The extra data writer is never called here; NeoForge writes that data into the open-screen
     * packet for the client's menu.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return openMenu(provider); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    public void closeContainer() { doCloseContainer(); }
    public void doCloseContainer() {
        AbstractContainerMenu closing = containerMenu;
        closing.removed(this);
        containerMenu = inventoryMenu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, closing));
    }
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    // The attack damage attribute (the held weapon's modifiers included) scaled by the attack strength, plus the weapon's enchantment damage; a hit lets the weapon hurt the enemy and wear.
    public void attack(Entity target) {
        // Unlike Minecraft, there are no critical hits, knockback, sweeping attacks, fire aspect
        // ignition or sprint effects.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getWeaponItem();
        net.minecraft.world.damagesource.DamageSource source = damageSources().playerAttack(this);
        float enchanted = (level() instanceof net.minecraft.server.level.ServerLevel serverLevel
                ? net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDamage(serverLevel, weapon, target, source, damage) : damage) - damage;
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        enchanted *= strength;
        resetAttackStrengthTicker();
        if (damage <= 0.0F && enchanted <= 0.0F || !target.hurt(source, damage + enchanted)) return;
        setLastHurtMob(target);
        if (!level().isClientSide && target instanceof LivingEntity living && !weapon.isEmpty()) {
            if (weapon.hurtEnemy(living, this)) weapon.postHurtEnemy(living, this);
            if (weapon.isEmpty() && weapon == getMainHandItem()) setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        causeFoodExhaustion(0.1F);
    }
    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float partialTick) { return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay())); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    // NeoForge's PlayerTickEvent.Pre and .Post around the player's tick, which counts down item cooldowns and the play time.
    @Override public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        attackStrengthTicker++;
        ItemStack mainHand = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, mainHand)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, mainHand)) resetAttackStrengthTicker();
            lastItemInMainHand = mainHand.copy();
        }
        cooldowns.tick();
        awardStat(net.minecraft.stats.Stats.PLAY_TIME);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
    // Each tick every stack in the inventory gets its inventoryTick, a player's head turns with its look (yRot), and a living player touches the entities within its box inflated by 1, 0.5, 1 (riding, the box spanning its vehicle's too,
    // inflated by 1, 0, 1): each one's playerTouch (an item entity's pickup), and one experience orb a tick. Only the server's
    // player touches them, since the client level holds the server's own entities.
    @Override public void aiStep() {
        inventory.tick();
        super.aiStep();
        yHeadRot = getYRot();
        if (level().isClientSide || getHealth() <= 0.0F || isSpectator()) return;
        net.minecraft.world.phys.AABB box = isPassenger() && !getVehicle().isRemoved()
                ? getBoundingBox().minmax(getVehicle().getBoundingBox()).inflate(1.0, 0.0, 1.0) : getBoundingBox().inflate(1.0, 0.5, 1.0);
        java.util.List<Entity> orbs = new java.util.ArrayList<>();
        for (Entity entity : level().getEntities(this, box)) {
            if (entity.getType() == EntityType.EXPERIENCE_ORB) orbs.add(entity);
            else if (!entity.isRemoved()) entity.playerTouch(this);
        }
        if (!orbs.isEmpty()) orbs.get(random.nextInt(orbs.size())).playerTouch(this);
    }
    @Override public int getDimensionChangingDelay() { return 10; }
    /**
     * Unlike Minecraft, exhaustion is added on the client side too.
     */
    public void causeFoodExhaustion(float exhaustion) { if (!abilities.invulnerable) foodData.addExhaustion(exhaustion); }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    // A player's food feeds it: nutrition and saturation into its food data, and the item's use counted.
    @Override public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        foodData.eat(properties);
        awardStat(net.minecraft.stats.Stats.ITEM_USED.get(food.getItem()));
        return super.eat(level, food, properties);
    }
    // A right-click on an entity, as the client sends it: first at the point where the look meets the entity's box (NeoForge's
    // EntityInteractSpecific event, then interactAt, given that point less the entity's position); unless that is consumed,
    // NeoForge's EntityInteract event, then the entity's interaction, then the held item's interactLivingEntity.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        Vec3 eye = getEyePosition();
        Vec3 hit = entity.getBoundingBox().contains(eye) ? eye : entity.getBoundingBox().clip(eye, eye.add(getViewVector(1.0F).scale(entityInteractionRange()))).orElse(entity.position());
        Vec3 local = hit.subtract(entity.position());
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific specific = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific(this, hand, entity, local));
        InteractionResult at = specific.isCanceled() ? specific.getCancellationResult() : entity.interactAt(this, local, hand);
        if (at.consumesAction()) return at;
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        ItemStack copy = stack.copy();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < copy.getCount()) stack.setCount(copy.getCount());
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            if (abilities.instabuild) stack = copy;
            InteractionResult used = stack.getItem().interactLivingEntity(stack, this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }
    // The shield in use wears by 1 plus the blocked damage, from 3 damage up; a broken one leaves the hand empty.
    @Override protected void hurtCurrentlyUsedShield(float damage) {
        if (damage < 3.0F || useItem.getUseAnimation() != net.minecraft.world.item.UseAnim.BLOCK) return;
        InteractionHand hand = getUsedItemHand();
        useItem.hurtAndBreak(1 + (int) Math.floor(damage), this, getSlotForHand(hand));
        if (useItem.isEmpty()) { setItemInHand(hand, ItemStack.EMPTY); stopUsingItem(); }
    }
    public void stopFallFlying() { setFallFlying(false); }
    /**
     * Unlike Minecraft, the drowning, fall, fire and freeze damage game rules don't make the
     * player immune here.
     */
    @Override public boolean isInvulnerableTo(DamageSource source) { return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD); }
    /**
     * Always the right arm; Minecraft reads the player's main hand setting from its synced data.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public void respawn() {}
    public double xCloakO, yCloakO, zCloakO, xCloak, yCloak, zCloak;
    public float oBob, bob;
    /**
     * Always false; Minecraft's is true while a spyglass is in use.
     */
    public boolean isScoping() { return false; }
    public void refreshDisplayName() { displayname = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName())).getDisplayname(); }
    public void awardStat(net.minecraft.stats.Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {}
    public void awardStat(net.minecraft.resources.ResourceLocation stat) { awardStat(stat, 1); }
    public void awardStat(net.minecraft.resources.ResourceLocation stat, int amount) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat), amount); }
    public boolean blockActionRestricted(Level level, BlockPos pos, net.minecraft.world.level.GameType gameType) {
        // Unlike Minecraft, adventure mode without mayBuild always restricts; Minecraft still lets
        // a held item whose can-break list matches the block act.
        return gameType == net.minecraft.world.level.GameType.SPECTATOR || gameType == net.minecraft.world.level.GameType.ADVENTURE && !mayBuild();
    }
    /**
     * Unlike Minecraft, the ender chest contents and other player data such as the last death
     * location are neither saved nor read here.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("Score", score);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("XpSeed", enchantmentSeed);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        score = tag.getInt("Score");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        enchantmentSeed = tag.getInt("XpSeed");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
    /**
     * partialTick is ignored; Minecraft's interpolates between the previous and current position.
     */
    @Override public Vec3 getPosition(float partialTick) { return position(); }
}
