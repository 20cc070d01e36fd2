/*
 * Hooks the mod's blocks and NPCs into the Jade look-at overlay. Resource blocks use one provider
 * on both sides: on the server it computes a display name and stores it in the synced tag, and on
 * the client it reads that tag back to replace the object name. Redwood bark builds its title and
 * hint line from block state alone. NPCs get their combat level shown in the title. Map collision
 * and asset blocks are hidden.
 */
package com.alsavia.anotherscape.client.compat;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.RedwoodBarkBlock;
import com.alsavia.anotherscape.client.NpcCombatLevelDisplay;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.OsrsResourceGatheringEvents;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;

@WailaPlugin
public final class JadeCompatibility implements IWailaPlugin {
	/**
	 * Key that appendServerData writes and appendTooltip reads; both sides must use the same
	 * string.
	 */
	private static final String RESOURCE_NAME_TAG = "AnotherScapeResourceName";

	@Override
	public void register(IWailaCommonRegistration registration) {
		// Registered in the common phase so it runs server-side and fills the tag the client
		// component reads later.
		registration.registerBlockDataProvider(OsrsResourceNameProvider.INSTANCE, OsrsResourceBlock.class);
	}

	@Override
	public void registerClient(IWailaClientRegistration registration) {
		// Map collision and asset blocks are hidden from the Jade overlay.
		registration.hideTarget(ModBlocks.OSRS_MAP_COLLISION.get());
		registration.hideTarget(ModBlocks.OSRS_MAP_ASSET.get());
		registration.registerBlockComponent(OsrsResourceNameProvider.INSTANCE, OsrsResourceBlock.class);
		registration.registerBlockComponent(RedwoodBarkProvider.INSTANCE, RedwoodBarkBlock.class);
		registration.registerEntityComponent(NpcCombatLevelProvider.INSTANCE, OsrsNpcEntity.class);
	}

	private enum RedwoodBarkProvider implements IBlockComponentProvider {
		INSTANCE;

		@Override
		public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
			// The DEPLETED property switches both the title and the hint line below it.
			boolean depleted = accessor.getBlockState().getValue(RedwoodBarkBlock.DEPLETED);
			// Replacing the core name puts this title in place of the default block name instead
			// of adding a second line.
			tooltip.replace(
				JadeIds.CORE_OBJECT_NAME,
				IThemeHelper.get().title(Component.literal(depleted ? "Redwood tree (depleted)" : "Redwood tree")));
			tooltip.add(Component.literal(
				depleted ? "This bark section is regrowing." : "Woodcutting 90 | Click with an axe to chop."));
		}

		@Override
		public ResourceLocation getUid() {
			return ResourceLocation.fromNamespaceAndPath("anotherscape", "redwood_bark");
		}
	}

	private enum OsrsResourceNameProvider
			implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
		INSTANCE;

		private static final ResourceLocation UID =
				ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_resource_name");

		@Override
		public void appendServerData(CompoundTag data, BlockAccessor accessor) {
			// Only a server level can compute the name; otherwise nothing is written and the
			// client falls back to the kind's name.
			if (!(accessor.getLevel() instanceof ServerLevel level)) {
				return;
			}
			OsrsResourceKind kind =
					accessor.getBlockState().getValue(OsrsResourceBlock.KIND);
			data.putString(
					RESOURCE_NAME_TAG,
					OsrsResourceGatheringEvents.displayName(level, accessor.getPosition(), kind));
		}

		@Override
		public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
			OsrsResourceKind kind =
					accessor.getBlockState().getValue(OsrsResourceBlock.KIND);
			String displayName = accessor.getServerData().getString(RESOURCE_NAME_TAG);
			// A blank value covers the case where the server sent no name, so the generic name for
			// the block's KIND is shown.
			if (displayName.isBlank()) {
				displayName = kind.displayName();
			}
			tooltip.replace(
				JadeIds.CORE_OBJECT_NAME,
				IThemeHelper.get().title(Component.literal(displayName)));
		}

		@Override
		public ResourceLocation getUid() {
			return UID;
		}
	}

	private enum NpcCombatLevelProvider implements IEntityComponentProvider {
		INSTANCE;

		private static final ResourceLocation UID =
				ResourceLocation.fromNamespaceAndPath("anotherscape", "npc_combat_level");

		@Override
		public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
			// NPCs with no positive combat level keep Jade's default name untouched.
			if (!(accessor.getEntity() instanceof OsrsNpcEntity npc)
					|| NpcCombatLevelDisplay.combatLevel(npc) <= 0) {
				return;
			}
			// The combat level is appended to the entity's own name, so custom names are kept.
			Component displayName = NpcCombatLevelDisplay.appendTo(npc, npc.getName());
			tooltip.replace(
				JadeIds.CORE_OBJECT_NAME,
				IThemeHelper.get().title(displayName));
		}

		@Override
		public ResourceLocation getUid() {
			return UID;
		}
	}
}
