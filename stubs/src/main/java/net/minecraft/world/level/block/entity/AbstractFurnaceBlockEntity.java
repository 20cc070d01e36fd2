// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: a furnace's input, fuel and result slots; on the server tick it burns fuel and cooks the input by the recipe of its type, and keeps the recipes it used for their experience.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0, SLOT_FUEL = 1, SLOT_RESULT = 2;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected final RecipeType<?> recipeType;
    protected int litTime, litDuration, cookingProgress, cookingTotalTime;
    private final Map<ResourceLocation, Integer> recipesUsed = new LinkedHashMap<>();
    protected final net.minecraft.world.inventory.ContainerData dataAccess = new net.minecraft.world.inventory.ContainerData() {
        @Override public int get(int i) { return switch (i) { case 0 -> litTime; case 1 -> litDuration; case 2 -> cookingProgress; case 3 -> cookingTotalTime; default -> 0; }; }
        @Override public void set(int i, int v) { switch (i) { case 0 -> litTime = v; case 1 -> litDuration = v; case 2 -> cookingProgress = v; case 3 -> cookingTotalTime = v; default -> { } } }
        @Override public int getCount() { return 4; }
    };
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<?> recipeType) { super(type, pos, state); this.recipeType = recipeType; }
    private boolean isLit() { return litTime > 0; }
    // Lights new fuel only while the input can cook; cooks one input each recipe's cooking time; the block is LIT while fuel burns.
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        if (furnace.isLit()) furnace.litTime--;
        RecipeHolder<AbstractCookingRecipe> recipe = furnace.recipeFor(level).orElse(null);
        boolean canCook = furnace.canCook(level, recipe);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        if (!furnace.isLit() && canCook) {
            furnace.litTime = furnace.litDuration = furnace.getBurnDuration(fuel);
            if (furnace.isLit()) {
                ItemStack remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                if (fuel.isEmpty()) furnace.items.set(SLOT_FUEL, remainder);
            }
        }
        if (furnace.isLit() && canCook) {
            furnace.cookingTotalTime = recipe.value().getCookingTime();
            if (++furnace.cookingProgress >= furnace.cookingTotalTime) {
                furnace.cookingProgress = 0;
                furnace.cook(level, recipe);
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = furnace.isLit() ? 0 : Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.isLit()) level.setBlock(pos, state.setValue(BlockStateProperties.LIT, furnace.isLit()), 3);
        // Runs on every tick here; Minecraft marks the furnace changed only on ticks where
        // something changed.
        furnace.setChanged();
    }
    @SuppressWarnings("unchecked")
    private Optional<RecipeHolder<AbstractCookingRecipe>> recipeFor(Level level) {
        return level.getRecipeManager().getRecipeFor((RecipeType<AbstractCookingRecipe>) recipeType, new SingleRecipeInput(items.get(SLOT_INPUT)), level);
    }
    // The result fits the result slot: it is empty, or holds the same item with room for more.
    private boolean canCook(Level level, RecipeHolder<AbstractCookingRecipe> recipe) {
        if (recipe == null) return false;
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(SLOT_INPUT)), level.registryAccess());
        ItemStack output = items.get(SLOT_RESULT);
        return !result.isEmpty() && (output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= Math.min(getMaxStackSize(), output.getMaxStackSize()));
    }
    /**
     * No special case for a wet sponge with a bucket in the fuel slot, which Minecraft turns into
     * a water bucket.
     */
    private void cook(Level level, RecipeHolder<AbstractCookingRecipe> recipe) {
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(SLOT_INPUT)), level.registryAccess());
        if (items.get(SLOT_RESULT).isEmpty()) items.set(SLOT_RESULT, result);
        else items.get(SLOT_RESULT).grow(result.getCount());
        items.get(SLOT_INPUT).shrink(1);
        recipesUsed.merge(recipe.id(), 1, Integer::sum);
    }
    // How long the fuel burns in this furnace: the stack's burn time for the furnace's recipe type.
    protected int getBurnDuration(ItemStack fuel) { return fuel.isEmpty() ? 0 : fuel.getBurnTime(recipeType); }
    // The experience of each recipe used since it was last taken, as orbs at the player (a fraction is a chance of one more point).
    public void awardUsedRecipesAndPopExperience(ServerPlayer player) {
        float experience = 0;
        for (Map.Entry<ResourceLocation, Integer> used : recipesUsed.entrySet()) {
            Optional<RecipeHolder<?>> recipe = player.level().getRecipeManager().byKey(used.getKey());
            if (recipe.isPresent() && recipe.get().value() instanceof AbstractCookingRecipe cooking) experience += used.getValue() * cooking.getExperience();
        }
        recipesUsed.clear();
        int points = (int) experience;
        if (player.getRandom().nextFloat() < experience - points) points++;
        // One orb carries all the points here; Minecraft splits the experience over several orbs
        // and also awards the used recipes to the player.
        if (points > 0) player.level().addFreshEntity(new ExperienceOrb(player.level(), player.getX(), player.getY(), player.getZ(), points));
    }
    // A different item in the input starts its cooking over.
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot == SLOT_INPUT && !ItemStack.isSameItemSameComponents(items.get(slot), stack)) cookingProgress = 0;
        super.setItem(slot, stack);
    }
    /**
     * litDuration and the used-recipe counts are not restored here; Minecraft recomputes
     * litDuration from the fuel slot and reads the counts from its RecipesUsed tag.
     */
    @Override protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.loadAdditional(tag, registries); items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY); net.minecraft.world.ContainerHelper.loadAllItems(tag, items, registries); litTime = tag.getInt("BurnTime"); cookingProgress = tag.getInt("CookTime"); cookingTotalTime = tag.getInt("CookTimeTotal"); }
    /**
     * Used-recipe counts are not saved here, unlike Minecraft's RecipesUsed tag, so their
     * experience is lost on reload.
     */
    @Override protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) { super.saveAdditional(tag, registries); net.minecraft.world.ContainerHelper.saveAllItems(tag, items, registries); tag.putInt("BurnTime", litTime); tag.putInt("CookTime", cookingProgress); tag.putInt("CookTimeTotal", cookingTotalTime); }
    @Override public int getContainerSize() { return items.size(); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
}
