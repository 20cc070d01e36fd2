// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particle kinds the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}
    /**
     * Minecraft registers each particle type under its name. These are plain objects never added
     * to BuiltInRegistries.PARTICLE_TYPE, and every one here passes false for overrideLimiter,
     * whatever Minecraft sets for that particle.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(false);
    public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType(false);
    public static final SimpleParticleType DUST_PLUME = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType FALLING_LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(false);
    public static final SimpleParticleType FISHING = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType GLOW = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType HEART = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType(false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_ON = new SimpleParticleType(false);
    public static final SimpleParticleType WITCH = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(false) {};
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {};
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = new ParticleType<>(false) {};
}
