// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder: marks a class of game tests; value is the template namespace.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
