// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage type with the entities that caused it.
package net.minecraft.world.damagesource;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private static final Set<String> FIRE = Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire");
    private static final Set<String> PROJECTILE = Set.of("arrow", "mob_projectile", "trident", "fireball", "unattributed_fireball", "wither_skull", "thrown", "fireworks", "wind_charge");
    private static final Set<String> BYPASSES_INVULNERABILITY = Set.of("out_of_world", "generic_kill");
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity, directEntity;
    @Nullable private final Vec3 damageSourcePosition;
    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }
    public boolean isDirect() { return causingEntity == directEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public ItemStack getWeaponItem() { return directEntity != null ? directEntity.getWeaponItem() : null; }
    @Nullable public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    public boolean isCreativePlayer() { return causingEntity instanceof Player player && player.getAbilities().instabuild; }
    public String getMsgId() { return type.value().msgId(); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    /**
     * Matches when the key's path equals the message id, ignoring namespace; the game instead
     * compares the type's registry key.
     */
    public boolean is(ResourceKey<DamageType> key) { return key.location().getPath().equals(getMsgId()); }
    /**
     * Knows only three tags, each a fixed set of message ids, and gives false for any other tag;
     * the game looks the type up in its data-driven tag.
     */
    public boolean is(TagKey<DamageType> tag) {
        String path = tag.location().getPath();
        return switch (path) {
            case "is_fire" -> FIRE.contains(getMsgId());
            case "is_projectile" -> PROJECTILE.contains(getMsgId());
            case "bypasses_invulnerability" -> BYPASSES_INVULNERABILITY.contains(getMsgId());
            default -> false;
        };
    }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
