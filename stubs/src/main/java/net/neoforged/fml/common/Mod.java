// Stand-in for NeoForge's net.neoforged.fml.common.Mod: marks the mod's entry class; value is the mod id.
package net.neoforged.fml.common;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
