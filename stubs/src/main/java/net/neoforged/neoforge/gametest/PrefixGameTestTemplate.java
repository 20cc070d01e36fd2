// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate: whether a test's template name gets the class prefix.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
