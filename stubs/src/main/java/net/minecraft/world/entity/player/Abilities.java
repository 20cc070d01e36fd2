// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: a player's flight, build and invulnerability flags.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable); a.putBoolean("flying", flying); a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild); a.putBoolean("mayBuild", mayBuild); a.putFloat("flySpeed", flyingSpeed); a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }
    public void loadSaveData(CompoundTag tag) {
        // Any entry named abilities is read here; the game's Abilities reads it only when it is a
        // compound.
        if (!tag.contains("abilities")) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable"); flying = a.getBoolean("flying"); mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild"); if (a.contains("mayBuild")) mayBuild = a.getBoolean("mayBuild");
        if (a.contains("flySpeed")) { flyingSpeed = a.getFloat("flySpeed"); walkingSpeed = a.getFloat("walkSpeed"); }
    }
}
