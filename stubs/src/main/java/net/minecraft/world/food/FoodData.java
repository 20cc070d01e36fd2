// Stand-in for Minecraft's net.minecraft.world.food.FoodData: a player's food level, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/**
 * No tick here, so exhaustion never drains saturation or food.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(20, foodLevel + nutrition));
        saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturationLevel + nutrition * saturationModifier * 2.0F));
    }
    /**
     * With zero nutrition the food's saturation is lost here, whereas Minecraft adds
     * food.saturation() as it is.
     */
    public void eat(FoodProperties food) { eat(food.nutrition(), food.nutrition() == 0 ? 0.0F : food.saturation() / (food.nutrition() * 2.0F)); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public void addExhaustion(float exhaustion) { this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public boolean needsFood() { return foodLevel < 20; }
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel")) { foodLevel = tag.getInt("foodLevel"); saturationLevel = tag.getFloat("foodSaturationLevel"); exhaustionLevel = tag.getFloat("foodExhaustionLevel"); }
    }
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel); tag.putFloat("foodSaturationLevel", saturationLevel); tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
