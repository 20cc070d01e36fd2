// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber: a class whose static @SubscribeEvent methods the launcher registers.
package net.neoforged.fml.common;

import java.lang.annotation.*;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
    Bus bus() default Bus.GAME;
    enum Bus { GAME, MOD }
}
