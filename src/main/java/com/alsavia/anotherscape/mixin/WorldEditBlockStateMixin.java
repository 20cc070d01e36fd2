/*
 * For WorldEdit block states of the anotherscape:osrs_map_collision type, skips WorldEdit's
 * populate step. Each such state instead keeps a reference to the shared map from property-value
 * maps to states. The with method then resolves each requested change by looking up the new
 * combination in that map. States of every other type keep WorldEdit's behaviour, because the
 * field stays null for them.
 */
package com.alsavia.anotherscape.mixin;

import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.sk89q.worldedit.world.block.BlockState", remap = false)
abstract class WorldEditBlockStateMixin {
    /**
     * Stays null for every other block type, which makes the with hook return early.
     */
    @Unique private Map<Map<Property<?>, Object>, BlockState> anotherscape$canonicalStates;

    @Inject(method = "populate", at = @At("HEAD"), cancellable = true, remap = false)
    private void anotherscape$shareCollisionStates(Map<Map<Property<?>, Object>, BlockState> states, CallbackInfo callback) {
        BlockState self = (BlockState) (Object) this;
        if ("anotherscape:osrs_map_collision".equals(self.getBlockType().id())) {
            this.anotherscape$canonicalStates = states;
            callback.cancel();
        }
    }

    @Inject(method = "with(Lcom/sk89q/worldedit/registry/state/Property;Ljava/lang/Object;)Lcom/sk89q/worldedit/world/block/BlockState;", at = @At("HEAD"), cancellable = true, remap = false)
    private <V> void anotherscape$resolveCollisionState(Property<V> property, V value, CallbackInfoReturnable<BlockState> callback) {
        if (this.anotherscape$canonicalStates == null) {
            return;
        }

        BlockState self = (BlockState) (Object) this;
        Map<Property<?>, Object> current = self.getStates();
        // A property this state lacks, or the value it already holds, gives back the state itself.
        if (!current.containsKey(property) || Objects.equals(current.get(property), value)) {
            callback.setReturnValue(self);
            return;
        }

        Map<Property<?>, Object> changed = new HashMap<>(current);
        changed.put(property, value);
        // The lookup copies the current values, swaps in the single change and finds that full
        // combination in the shared map. With no match, it falls back to this state.
        callback.setReturnValue((BlockState) this.anotherscape$canonicalStates.getOrDefault(changed, self));
    }
}
