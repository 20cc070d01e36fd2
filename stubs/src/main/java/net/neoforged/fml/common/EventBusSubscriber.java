// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber: only what AnotherScape calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
