/*
 * Draws the mod's accessories when they are worn in Curios slots, and reaches Curios only by
 * reflection, so nothing here needs Curios at compile time. During client setup,
 * registerCuriosRenderers builds one dynamic proxy that implements the Curios renderer interface
 * and registers it for every collected accessory item id. Each render call on that proxy goes to
 * invokeRenderer, which unpacks the positional arguments and picks a slot. It then either draws a
 * ring as an item model on the right hand or passes a wearable mesh to OsrsNpcRenderer. The Curios
 * layer is also attached to the armor stand and player mannequin renderers, and the static
 * registered flag stops a second full registration.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;
import com.alsavia.anotherscape.generated.OsrsGeneratedAccessoryMeshCatalog;
import com.alsavia.anotherscape.item.CosmeticCapeCatalog;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OsrsAccessoryCacheRenderer {
    /**
     * Fully qualified Curios class names are resolved with Class.forName at runtime; if a class is
     * absent, the code is skipped rather than failing.
     */
    private static final String CURIOS_RENDERER_TYPE = "top.theillusivec4.curios.api.client.ICurioRenderer";
    private static final String CURIOS_RENDERER_REGISTRY = "top.theillusivec4.curios.api.client.CuriosRendererRegistry";
    private static final String CURIOS_SLOT_CONTEXT = "top.theillusivec4.curios.api.SlotContext";
    private static final String CURIOS_LAYER_TYPE = "top.theillusivec4.curios.client.render.CuriosLayer";
    private static final ResourceLocation ARCHAEOLOGY_CAPE_EMBLEM =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/entity/archaeology_cape_emblem.png");

    /**
     * Ring placement constants used only by renderRing: the model is drawn at 34% size, pitched 90
     * degrees, and offset along and out from the hand.
     */
    private static final float RING_MODEL_SCALE = 0.34F;
    private static final float RING_MODEL_PITCH = 90.0F;
    private static final float RING_HAND_Y = 0.5F;
    private static final float RING_HAND_OUTSET_Z = 0.25F;
    /**
     * Back items that move like cloth capes even though their ids do not end in "_cape"; they
     * count only when the resolved slot is "cape".
     */
    private static final Set<String> WIND_REACTIVE_BACK_ITEMS = Set.of(
            "dizanas_quiver",
            "avas_accumulator",
            "avas_assembler"
    );

    /**
     * Set only after a registration pass finishes without an exception, so a failed pass leaves it
     * false; the synchronized method guards both the read and the write.
     */
    private static boolean registered;

    private OsrsAccessoryCacheRenderer() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread rather than on the parallel setup
        // worker.
        event.enqueueWork(OsrsAccessoryCacheRenderer::registerCuriosRenderers);
    }

    @SubscribeEvent
    public static void addArmorStandLayer(EntityRenderersEvent.AddLayers event) {
        // getRenderer can return null or a renderer that is not a LivingEntityRenderer, and
        // attachCuriosLayer's instanceof check skips both cases.
        attachCuriosLayer(event.getRenderer(EntityType.ARMOR_STAND), "armor stand");
        attachCuriosLayer(event.getRenderer(ModEntities.PLAYER_MANNEQUIN.get()), "player mannequin");
    }

    private static void attachCuriosLayer(Object entityRenderer, String rendererName) {
        if (!(entityRenderer instanceof LivingEntityRenderer<?, ?> renderer)) {
            return;
        }
        try {
            Class<?> layerType = Class.forName(CURIOS_LAYER_TYPE);
            // The Curios layer is built through its single RenderLayerParent constructor, with
            // this living renderer as the parent.
            Object value = layerType.getConstructor(RenderLayerParent.class).newInstance(renderer);
            if (value instanceof RenderLayer<?, ?> layer) {
                addCuriosLayerUnchecked(renderer, layer);
            } else {
                AnotherScape.LOGGER.warn(
                        "Curios {} layer has an unexpected type: {}",
                        rendererName,
                        value.getClass().getName()
                );
            }
        } catch (ClassNotFoundException ignored) {
            // Curios is optional.
        } catch (ReflectiveOperationException | LinkageError exception) {
            AnotherScape.LOGGER.warn("Could not attach the Curios layer to {}", rendererName, exception);
        }
    }

    /**
     * A raw cast is needed because a wildcard-typed renderer cannot accept a wildcard-typed layer
     * otherwise.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addCuriosLayerUnchecked(LivingEntityRenderer<?, ?> renderer, RenderLayer<?, ?> layer) {
        ((LivingEntityRenderer) renderer).addLayer(layer);
    }

    private static synchronized void registerCuriosRenderers() {
        if (registered) {
            return;
        }
        try {
            Class<?> rendererType = Class.forName(CURIOS_RENDERER_TYPE);
            Class<?> rendererRegistry = Class.forName(CURIOS_RENDERER_REGISTRY);
            // register is looked up once here; the SlotContext accessors below are captured by the
            // handler so that every render call reuses them.
            Method register = rendererRegistry.getMethod("register", Item.class, Supplier.class);
            Class<?> slotContextType = Class.forName(CURIOS_SLOT_CONTEXT);
            Method contextEntity = slotContextType.getMethod("entity");
            Method contextVisible = slotContextType.getMethod("visible");
            InvocationHandler handler = (proxy, method, arguments) ->
                    invokeRenderer(proxy, method, arguments, contextEntity, contextVisible);
            Object renderer = Proxy.newProxyInstance(
                    rendererType.getClassLoader(),
                    new Class<?>[]{rendererType},
                    handler);
            // The same proxy instance is supplied for every item.
            Supplier<Object> rendererSupplier = () -> renderer;
            int registrationCount = 0;
            // A LinkedHashSet keeps insertion order and drops duplicates, so an id found in
            // several sources is registered only once.
            Set<String> renderedItemIds = new LinkedHashSet<>(OsrsGeneratedAccessoryMeshCatalog.ITEM_IDS);
            for (SkillCapeCatalog.SkillCape cape : SkillCapeCatalog.CAPES) {
                renderedItemIds.add(cape.itemId());
            }
            renderedItemIds.addAll(CosmeticCapeCatalog.ITEM_IDS);
            renderedItemIds.add("void_knight_gloves");
            // Charms are removed after every source has been added, so no source can bring a charm
            // back.
            renderedItemIds.removeIf(OsrsAccessoryCacheRenderer::isHiddenCharmItemId);
            for (String itemId : renderedItemIds) {
                ResourceLocation key = ResourceLocation.fromNamespaceAndPath("anotherscape", itemId);
                Item item = BuiltInRegistries.ITEM.get(key);
                // An unregistered key resolves to a fallback item whose key differs, so this
                // round-trip comparison detects missing items and skips them.
                if (!key.equals(BuiltInRegistries.ITEM.getKey(item))) {
                    AnotherScape.LOGGER.warn("Skipping missing accessory cache-render item {}", key);
                    continue;
                }
                // register is static, hence the null receiver.
                register.invoke(null, item, rendererSupplier);
                registrationCount++;
            }
            registered = true;
            AnotherScape.LOGGER.info(
                    "Registered {} OSRS cache accessory wear renderers",
                    registrationCount
            );
        } catch (ClassNotFoundException ignored) {
            // Curios is optional.
        } catch (ReflectiveOperationException | LinkageError exception) {
            AnotherScape.LOGGER.warn("Could not register OSRS cache accessory wear renderers", exception);
        }
    }

    private static Object invokeRenderer(
            Object proxy,
            Method method,
            Object[] arguments,
            Method contextEntity,
            Method contextVisible
    ) throws Exception {
        // Object methods called on the proxy use identity equality and identity hash; any other
        // Object method returns null.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == arguments[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "AnotherScape OSRS accessory cache renderer";
                default -> null;
            };
        }
        // Only render calls are handled, with at least 10 arguments: stack at 0, slot context at
        // 1, pose stack at 2, parent at 3, buffer at 4, light at 5, partial tick at 8, age at 9.
        // Anything else returns null without drawing.
        if (!"render".equals(method.getName())
                || arguments == null
                || arguments.length < 10
                || !(arguments[0] instanceof ItemStack stack)
                || !(arguments[2] instanceof PoseStack poseStack)
                || !(arguments[4] instanceof MultiBufferSource buffer)
                || !(arguments[5] instanceof Integer packedLight)) {
            return null;
        }

        Object context = arguments[1];
        // Only an explicit FALSE hides the item, so a null visibility result still renders.
        if (Boolean.FALSE.equals(contextVisible.invoke(context))) {
            return null;
        }
        Object entityValue = contextEntity.invoke(context);
        if (!(entityValue instanceof LivingEntity wearer)) {
            return null;
        }
        ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Charms are rejected again here, so a charm that reaches this renderer is never drawn.
        if ("anotherscape".equals(itemKey.getNamespace())
                && isHiddenCharmItemId(itemKey.getPath())) {
            return null;
        }
        boolean skillCape = "anotherscape".equals(itemKey.getNamespace())
                && SkillCapeCatalog.isSkillCapeItem(itemKey.getPath());
        boolean cosmeticCape = "anotherscape".equals(itemKey.getNamespace())
                && CosmeticCapeCatalog.isCosmeticCape(itemKey.getPath());
        boolean voidGloves = "anotherscape".equals(itemKey.getNamespace())
                && "void_knight_gloves".equals(itemKey.getPath());
        // Items outside the mod namespace, or in none of the four sources, draw nothing.
        if (!"anotherscape".equals(itemKey.getNamespace())
                || (!OsrsGeneratedAccessoryMeshCatalog.ITEM_IDS.contains(itemKey.getPath())
                && !skillCape
                && !cosmeticCape
                && !voidGloves)) {
            return null;
        }
        String itemId = itemKey.getPath();
        // Void gloves map to "gloves", skill and cosmetic capes map to "cape", and everything else
        // uses the mesh catalog's slot. For example, a catalog id ending in "_cape" with slot
        // "cape" becomes a flowing cloth cape.
        String slotId = voidGloves
                ? "gloves"
                : skillCape || cosmeticCape
                ? "cape"
                : OsrsGeneratedAccessoryMeshCatalog.slotForItemId(itemId);
        boolean clothCape = "cape".equals(slotId) && itemId.endsWith("_cape");
        boolean windReactiveBackItem = "cape".equals(slotId)
                && WIND_REACTIVE_BACK_ITEMS.contains(itemId);
        boolean flowingCape = clothCape || windReactiveBackItem;
        // Cloth capes are hidden when the chest slot holds an elytra; wind-reactive back items
        // stay visible.
        if (clothCape
                && wearer.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ElytraItem) {
            return null;
        }
        HumanoidModel<?> humanoidModel = null;
        // The parent's model is used only when it is humanoid; otherwise null is passed on, and
        // rings then draw nothing.
        if (arguments[3] instanceof RenderLayerParent<?, ?> parent
                && parent.getModel() instanceof HumanoidModel<?> model) {
            humanoidModel = model;
        }
        // Rings are handled before the mesh check, so a ring needs no catalog mesh.
        if ("ring".equals(slotId)) {
            renderRing(stack, wearer, humanoidModel, poseStack, buffer, packedLight);
            return null;
        }
        if (!skillCape && !cosmeticCape && !voidGloves
                && !OsrsGeneratedAccessoryMeshCatalog.hasMesh(itemId)) {
            return null;
        }
        // A missing or non-Float timing argument falls back to 0.
        float ageInTicks = arguments[9] instanceof Float age ? age : 0.0F;
        float partialTick = arguments[8] instanceof Float partial ? partial : 0.0F;
        if (skillCape) {
            // skillCape came from isSkillCapeItem, so this lookup is expected to succeed; an empty
            // result throws out of the render call.
            SkillCapeCatalog.SkillCape cape = SkillCapeCatalog.forItem(itemId).orElseThrow();
            if ("archaeology_cape".equals(itemId)) {
                // The archaeology cape reuses the max_cape mesh, tinted with the cape's color and
                // overlaid with the emblem texture, instead of using its own mesh.
                OsrsNpcRenderer.renderTintedPlayerWearableMesh(
                        "accessories/max_cape",
                        cape.color(),
                        ARCHAEOLOGY_CAPE_EMBLEM,
                        wearer,
                        humanoidModel,
                        partialTick,
                        ageInTicks,
                        true,
                        false,
                        poseStack,
                        buffer,
                        packedLight);
            } else {
                // Skill capes always pass the flowing flag as true and the gloves flag as false,
                // the same two positions the generic call below fills from flowingCape and the
                // gloves slot.
                OsrsNpcRenderer.renderPlayerWearableMesh(
                        "accessories/" + itemId,
                        wearer,
                        humanoidModel,
                        partialTick,
                        ageInTicks,
                        true,
                        false,
                        poseStack,
                        buffer,
                        packedLight);
            }
            return null;
        }
        if (cosmeticCape) {
            // Cosmetic capes also reuse the max_cape mesh, tinted from the cosmetic catalog.
            OsrsNpcRenderer.renderTintedPlayerWearableMesh(
                    "accessories/max_cape",
                    CosmeticCapeCatalog.tintFor(itemId),
                    wearer,
                    humanoidModel,
                    partialTick,
                    ageInTicks,
                    true,
                    false,
                    poseStack,
                    buffer,
                    packedLight);
            return null;
        }
        // Void knight gloves borrow the black_gloves mesh; every other item uses the mesh named
        // after its own id.
        OsrsNpcRenderer.renderPlayerWearableMesh(
                "accessories/" + (voidGloves ? "black_gloves" : itemId),
                wearer,
                humanoidModel,
                partialTick,
                ageInTicks,
                flowingCape,
                "gloves".equals(slotId),
                poseStack,
                buffer,
                packedLight);
        return null;
    }

    private static boolean isHiddenCharmItemId(String itemId) {
        // Matches by suffix only, so any id ending in "_charm" counts as a hidden charm.
        return itemId.endsWith("_charm");
    }

    private static void renderRing(
            ItemStack stack,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // Without a humanoid model there is no hand to attach to, so nothing is drawn.
        if (humanoidModel == null) {
            return;
        }
        // Pushing and popping around the transforms keeps them from leaking into the rest of the
        // render pass.
        poseStack.pushPose();
        // Small armor stands get a lift of 0.75 and half scale before the hand transform.
        if (wearer instanceof ArmorStand stand && stand.isSmall()) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        humanoidModel.translateToHand(HumanoidArm.RIGHT, poseStack);
        // After moving to the right hand, the ring is shifted one sixteenth on x, by RING_HAND_Y
        // on y and by minus RING_HAND_OUTSET_Z on z, then turned around, pitched and shrunk.
        poseStack.translate(-0.0625F, RING_HAND_Y, -RING_HAND_OUTSET_Z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(RING_MODEL_PITCH));
        poseStack.scale(RING_MODEL_SCALE, RING_MODEL_SCALE, RING_MODEL_SCALE);
        // The ring's ordinary item model is drawn in the FIXED display context, with the wearer's
        // entity id as the seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffer,
                wearer.level(),
                wearer.getId());
        poseStack.popPose();
    }
}
