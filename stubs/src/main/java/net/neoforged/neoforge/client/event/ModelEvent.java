// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: extra models to load and the baked
// models by id, which handlers may replace.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;
        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) { this.models = models; }
        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
    }
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ModelResourceLocation> models;
        public RegisterAdditional(Set<ModelResourceLocation> models) { this.models = models; }
        public void register(ModelResourceLocation model) { models.add(model); }
    }
}
