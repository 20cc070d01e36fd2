/*
 * Draws baked OSRS terrain and object meshes for chunks out to OsrsDistantView's range while the
 * client is in the OSRS dimension. Each render call first resets state if the level changed or
 * resources were invalidated. It then waits for the OsrsDistantScene to finish loading off-thread
 * and drops meshes that lie well past the range. Next it gathers visible chunk candidates
 * nearest-first, bakes a few terrain and object meshes within a per-frame time budget, and draws
 * everything in an opaque pass and a translucent pass. MESHES and gpuBytes track the uploaded
 * buffers against a 256 MiB cap. invalidateResources only sets a flag, which the next tick or
 * render acts on through clear.
 */
package com.alsavia.anotherscape.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsDistantScene;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the original OSRS terrain and object meshes out to the distant view
 * range, baked per chunk into GPU buffers under a fixed memory budget.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsDistantMeshRenderer {
	/**
	 * The cap is checked against the summed vertex bytes of the built meshes.
	 */
	private static final long MAX_GPU_BYTES = 256L * 1024L * 1024L;
	/**
	 * 4 ms per frame, shared by the terrain builds, the object builds and asset decoding, which
	 * all check one deadline.
	 */
	private static final long BUILD_BUDGET_NANOS = 4_000_000L;
	/**
	 * Keyed by ChunkPos.asLong of the chunk; a mesh may hold terrain, objects or both.
	 */
	private static final Map<Long, ChunkMesh> MESHES = new HashMap<>();
	private static ClientLevel level;
	private static CompletableFuture<OsrsDistantScene> scene;
	/**
	 * volatile, so a set from any thread is seen by the next tick or render.
	 */
	private static volatile boolean invalidated;
	/**
	 * Equals the sum of ChunkMesh.bytes over MESHES; each upload, replacement and eviction adjusts
	 * it by the same amount.
	 */
	private static long gpuBytes;
	private static boolean logged;
	private static ShaderInstance distantShader;

	private OsrsDistantMeshRenderer() {
	}

	/** Drops all meshes and the scene at the next tick or frame. */
	public static void invalidateResources() {
		invalidated = true;
	}

	/** Registers the distant-mesh shader; until it loads, drawing uses the render type's shader. */
	public static void registerShader(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_distant_mesh"),
				DefaultVertexFormat.NEW_ENTITY),
				shader -> distantShader = shader);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Comparing against the current level resets everything on a world change, including when
		// the level becomes null.
		if (level != Minecraft.getInstance().level || invalidated) {
			clear();
		}
	}

	/** Closes GPU buffers on the client thread at a level/reset boundary. */
	private static void clear() {
		// Buffers are closed before the map is emptied, and gpuBytes is reset to match.
		MESHES.values().forEach(ChunkMesh::close);
		MESHES.clear();
		if (scene != null) {
			// cancel(false) does not interrupt a running load; the future is dropped, and a new
			// one starts on the next render in the OSRS world.
			scene.cancel(false);
		}
		scene = null;
		// Storing the current level keeps the mismatch checks in tick and render false until the
		// level changes again.
		level = Minecraft.getInstance().level;
		gpuBytes = 0L;
		invalidated = false;
		logged = false;
	}

	/** Vanilla render distance in blocks, clamped to 256..384. */
	public static int distance(int vanillaChunks) {
		return OsrsDistantView.distance(vanillaChunks);
	}

	static void render(RenderLevelStageEvent event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Recheck here as well, in case the level changed since the last tick.
		if (level != minecraft.level || invalidated) {
			clear();
		}
		if (level == null || !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			return;
		}
		if (scene == null) {
			ResourceManager resources = minecraft.getResourceManager();
			// The scene is built off-thread from the resource manager captured here; until it
			// completes, render returns early every frame.
			scene = CompletableFuture.supplyAsync(() -> new OsrsDistantScene(OsrsMapData.forResources(resources)));
		}
		// A failed build draws no distant meshes until the next clear starts a new one.
		if (!scene.isDone() || scene.isCompletedExceptionally()) {
			return;
		}

		OsrsDistantScene catalog = scene.join();
		Vec3 camera = event.getCamera().getPosition();
		int distance = distance(minecraft.options.getEffectiveRenderDistance());
		// Chunk radius, rounded up: a distance of 256 gives (256 + 15) / 16 = 16 chunks on each
		// side of the camera's chunk.
		int radius = (distance + 15) / 16;
		int centerX = Math.floorDiv((int) Math.floor(camera.x), 16);
		int centerZ = Math.floorDiv((int) Math.floor(camera.z), 16);
		// Near radius in blocks for the policy: a render distance of 2 gives min(2 * 16 + 32, 96)
		// = 64, and 4 or more gives 96.
		int near = Math.min(minecraft.options.getEffectiveRenderDistance() * 16 + 32, 96);
		// Chunks that hold a loaded anchor; >> 4 turns block coordinates into chunk coordinates,
		// so x = -1 falls in chunk -1.
		Set<Long> trackedChunks = OsrsMapClientChunkEvents.loadedAnchorPositions().stream()
				.map(position -> ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4))
				.collect(Collectors.toSet());

		Iterator<Map.Entry<Long, ChunkMesh>> iterator = MESHES.entrySet().iterator();
		while (iterator.hasNext()) {
			ChunkMesh mesh = iterator.next().getValue();
			// Meshes are kept until 32 blocks past the draw range, so a chunk just outside the
			// range keeps its buffers while the camera moves back and forth.
			if (distanceSquared(mesh.anchor, camera) > (double) (distance + 32) * (distance + 32)) {
				gpuBytes -= mesh.bytes();
				mesh.close();
				iterator.remove();
			}
		}

		List<Candidate> visible = new ArrayList<>();
		for (int x = centerX - radius; x <= centerX + radius; x++) {
			for (int z = centerZ - radius; z <= centerZ + radius; z++) {
				// The anchor is the chunk's corner at y = -63, which is also where the chunk's
				// asset block entity is looked up.
				BlockPos anchor = new BlockPos(x * 16, -63, z * 16);
				double squared = distanceSquared(anchor, camera);
				if (squared > (double) distance * distance) {
					continue;
				}
				long key = ChunkPos.asLong(x, z);
				// Terrain and objects are decided separately: distant objects stay
				// drawn until the chunk's live asset block entity exists.
				OsrsMapAssetBlockEntity assets = level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity found
						? found : null;
				OsrsDistantMeshPolicy.Layers layers = OsrsDistantMeshPolicy.distantLayers(
						squared, near, trackedChunks.contains(key), assets != null);
				// The culling box is the 16-block chunk widened by 48 blocks on every side (x from
				// anchor - 48 to anchor + 64), over y -64 to 320.
				if (layers.any() && event.getFrustum().isVisible(new AABB(
						anchor.getX() - 48, -64, anchor.getZ() - 48,
						anchor.getX() + 64, 320, anchor.getZ() + 64))) {
					visible.add(new Candidate(key, anchor, squared, layers, assets));
				}
			}
		}
		// Nearest-first order spends the build limits and the byte cap on the closest chunks
		// first.
		visible.sort(Comparator.comparingDouble(Candidate::distanceSquared));
		// reserve never evicts these keys, so a build cannot free a mesh that this frame draws.
		Set<Long> visibleKeys = visible.stream().map(Candidate::key).collect(Collectors.toSet());
		long deadline = System.nanoTime() + BUILD_BUDGET_NANOS;
		int terrainBuilt = 0;
		for (Candidate candidate : visible) {
			if (!candidate.layers.terrain()) {
				continue;
			}
			// Fluids are baked only where the real chunk is not loaded to draw them.
			boolean includeFluids = level.getChunkSource().getChunkNow(
					candidate.anchor.getX() >> 4,
					candidate.anchor.getZ() >> 4) == null;
			ChunkMesh existing = MESHES.get(candidate.key);
			// Terrain is rebuilt only when it is missing or when fluid inclusion changed, for
			// example after the real chunk loads or unloads.
			if (existing != null && existing.terrain != null
					&& existing.includesFluids == includeFluids) {
				continue;
			}
			// At most 8 terrain builds per frame; a break stops the rest of the queue until the
			// next frame.
			if (terrainBuilt >= 8 || System.nanoTime() >= deadline) {
				break;
			}
			// Build into CPU memory first. An oversized replacement must also
			// leave the live frame's previous mesh intact.
			MeshParts terrain;
			try (MeshBuilder buffers = new MeshBuilder()) {
				OsrsMapAssetRenderer.bakeDistantTerrain(candidate.anchor, includeFluids,
						new PoseStack(), buffers);
				terrain = buffers.upload();
			}
			long replacedBytes = existing == null || existing.terrain == null ? 0L : existing.terrain.bytes;
			// Only the net change is reserved, so replacing a 3 MB mesh with a 4 MB one needs 1 MB
			// more.
			if (!reserve(terrain.bytes - replacedBytes, visibleKeys)) {
				terrain.close();
				break; // visible-first queue: drawing can defer until budget returns
			}
			ChunkMesh mesh = existing;
			if (mesh == null) {
				mesh = new ChunkMesh(candidate.anchor);
				MESHES.put(candidate.key, mesh);
			}
			// The old terrain closes only after the new one has its reservation, so a failed
			// reservation leaves the previous mesh drawable.
			if (mesh.terrain != null) {
				mesh.terrain.close();
			}
			gpuBytes += terrain.bytes - replacedBytes;
			mesh.terrain = terrain;
			mesh.includesFluids = includeFluids;
			terrainBuilt++;
		}

		int objectsBuilt = 0;
		int decoded = 0;
		for (Candidate candidate : visible) {
			if (!candidate.layers.objects()) {
				continue;
			}
			OsrsMapAssetBlockEntity assets = candidate.assets;
			// source is the live block entity's list, or null when there is none; the identity
			// check below rebuilds objects whenever that list object changes, for example from
			// null to a live list.
			List<OsrsMapAssetBlockEntity.Instance> source = assets == null ? null : assets.instances();
			ChunkMesh existing = MESHES.get(candidate.key);
			if (existing != null && existing.objects != null && existing.source == source) {
				continue;
			}
			// At most 2 object meshes are built per frame.
			if (objectsBuilt >= 2 || System.nanoTime() >= deadline) {
				break;
			}
			List<OsrsMapAssetBlockEntity.Instance> instances = source != null ? source
					: catalog.chunk(candidate.anchor.getX() >> 4, candidate.anchor.getZ() >> 4);
			boolean ready = true;
			for (OsrsMapAssetBlockEntity.Instance instance : instances) {
				// Every object id must be loaded before baking. At most 2 loads happen per frame
				// across all chunks. A chunk left unready is skipped and retried later, and later
				// candidates that are already prepared can still build.
				if (OsrsObjectAssetLoader.isPrepared(minecraft.getResourceManager(), instance.objectId())) {
					continue;
				}
				if (decoded >= 2 || System.nanoTime() >= deadline) {
					ready = false;
					break;
				}
				OsrsObjectAssetLoader.load(minecraft.getResourceManager(), instance.objectId());
				decoded++;
			}
			if (!ready) {
				continue;
			}
			// With no live block entity, a detached one built from the scene's catalog instances
			// feeds the baker; it only receives the level reference.
			if (assets == null) {
				assets = new OsrsMapAssetBlockEntity(candidate.anchor,
						ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState());
				assets.setLevel(level);
				assets.setInstances(instances);
			}
			MeshParts objects;
			try (MeshBuilder buffers = new MeshBuilder()) {
				OsrsMapAssetRenderer.bakeDistantObjects(assets, new PoseStack(), buffers);
				objects = buffers.upload();
			}
			long replacedBytes = existing == null || existing.objects == null ? 0L : existing.objects.bytes;
			if (!reserve(objects.bytes - replacedBytes, visibleKeys)) {
				objects.close();
				break;
			}
			ChunkMesh mesh = existing;
			if (mesh == null) {
				mesh = new ChunkMesh(candidate.anchor);
				MESHES.put(candidate.key, mesh);
			}
			if (mesh.objects != null) {
				mesh.objects.close();
			}
			mesh.objects = objects;
			mesh.source = source;
			gpuBytes += objects.bytes - replacedBytes;
			objectsBuilt++;

			if (!logged && !objects.parts.isEmpty()) {
				logged = true;
				AnotherScape.LOGGER.info(
						"OSRS distant original-mesh renderer active: range={} blocks; no voxel conversion",
						distance);
			}
		}

		// Keep the loop nearest-first instead of drawing all terrain before all
		// objects. Pass zero is opaque, pass one is distance-sorted translucency.
		for (boolean translucent : new boolean[] { false, true }) {
			for (int i = 0; i < visible.size(); i++) {
				// The translucent pass walks the list backwards, farthest first, so nearer
				// translucent chunks blend over farther ones.
				Candidate candidate = visible.get(translucent ? visible.size() - 1 - i : i);
				ChunkMesh mesh = MESHES.get(candidate.key);
				if (mesh != null) {
					// Combines the global model-view, the event's pose and a translation from the
					// camera to the anchor, since meshes are baked relative to their anchor.
					Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
							.mul(event.getPoseStack().last().pose())
							.translate((float) (mesh.anchor.getX() - camera.x),
									(float) (mesh.anchor.getY() - camera.y),
									(float) (mesh.anchor.getZ() - camera.z));
					// Layers come from this frame's candidate, so a mesh whose objects layer is
					// now off stays in memory but is not drawn.
					if (candidate.layers.terrain()) {
						draw(mesh.terrain, translucent, mesh.anchor, camera,
								modelView, event.getProjectionMatrix());
					}
					if (candidate.layers.objects()) {
						draw(mesh.objects, translucent, mesh.anchor, camera,
								modelView, event.getProjectionMatrix());
					}
				}
			}
		}
	}

	/** Evicts only retired chunks; never uploads a mesh that exceeds the cap. */
	private static boolean reserve(long extraBytes, Set<Long> visibleKeys) {
		Iterator<Map.Entry<Long, ChunkMesh>> stale = MESHES.entrySet().iterator();
		// Evicts in HashMap iteration order, skipping visible keys, until the extra bytes fit;
		// returns false if evicting every non-visible mesh is not enough, while a negative
		// extraBytes under the cap always succeeds.
		while (gpuBytes + extraBytes > MAX_GPU_BYTES && stale.hasNext()) {
			Map.Entry<Long, ChunkMesh> entry = stale.next();
			if (visibleKeys.contains(entry.getKey())) {
				continue;
			}
			gpuBytes -= entry.getValue().bytes();
			entry.getValue().close();
			stale.remove();
		}
		return gpuBytes + extraBytes <= MAX_GPU_BYTES;
	}

	private static void draw(MeshParts mesh, boolean translucent, BlockPos anchor, Vec3 camera,
			Matrix4f modelView, Matrix4f projection) {
		if (mesh == null) {
			return;
		}
		for (Part part : mesh.parts) {
			// Each part is drawn in exactly one of the two passes, chosen by its render type's
			// sortOnUpload flag.
			if (part.type.sortOnUpload != translucent) {
				continue;
			}
			part.type.setupRenderState();
			try {
				part.buffer.bind();
				ShaderInstance shader = distantShader == null ? RenderSystem.getShader() : distantShader;
				if (distantShader != null) {
					// SceneOffset gets the same anchor-minus-camera offset that the model-view
					// translation uses.
					shader.safeGetUniform("SceneOffset").set(
							(float) (anchor.getX() - camera.x),
							(float) (anchor.getY() - camera.y),
							(float) (anchor.getZ() - camera.z));
				}
				part.buffer.drawWithShader(modelView, projection, shader);
			} finally {
				VertexBuffer.unbind();
				part.type.clearRenderState();
			}
		}
	}

	/** Squared horizontal distance from the camera to the chunk centre. */
	private static double distanceSquared(BlockPos anchor, Vec3 camera) {
		// + 8 measures to the chunk centre: anchor x 32 with camera x 40 gives dx = 0.
		double dx = anchor.getX() + 8 - camera.x;
		double dz = anchor.getZ() + 8 - camera.z;
		return dx * dx + dz * dz;
	}

	private record Candidate(long key, BlockPos anchor, double distanceSquared,
			OsrsDistantMeshPolicy.Layers layers, OsrsMapAssetBlockEntity assets) {
	}

	private record Part(RenderType type, VertexBuffer buffer) {
	}

	private record MeshParts(List<Part> parts, long bytes) {
		void close() {
			parts.forEach(part -> part.buffer.close());
		}
	}

	private static final class ChunkMesh {
		private final BlockPos anchor;
		private List<OsrsMapAssetBlockEntity.Instance> source;
		private MeshParts terrain;
		private MeshParts objects;
		private boolean includesFluids;

		ChunkMesh(BlockPos anchor) {
			this.anchor = anchor;
		}

		long bytes() {
			return (terrain == null ? 0L : terrain.bytes) + (objects == null ? 0L : objects.bytes);
		}

		void close() {
			if (terrain != null) {
				terrain.close();
			}
			if (objects != null) {
				objects.close();
			}
		}
	}

	/**
	 * Collects a chunk's vertices per render type in CPU memory, then uploads
	 * each to its own vertex buffer.
	 */
	private static final class MeshBuilder implements MultiBufferSource, AutoCloseable {
		private final Map<RenderType, ByteBufferBuilder> memory = new LinkedHashMap<>();
		private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

		@Override
		public VertexConsumer getBuffer(RenderType type) {
			// One CPU buffer per render type, created on first request with an initial 64 KiB;
			// LinkedHashMap keeps upload order equal to the order of first use.
			return builders.computeIfAbsent(type, key -> {
				ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
				memory.put(key, bytes);
				return new BufferBuilder(bytes, key.mode(), key.format());
			});
		}

		MeshParts upload() {
			List<Part> parts = new ArrayList<>();
			long bytes = 0;
			try {
				for (Map.Entry<RenderType, BufferBuilder> entry : builders.entrySet()) {
					MeshData data = entry.getValue().build();
					// A null result from build skips the render type, so it produces no part and
					// no bytes.
					if (data == null) {
						continue;
					}
					bytes += data.vertexBuffer().remaining();
					VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
					parts.add(new Part(entry.getKey(), buffer));
					buffer.bind();
					buffer.upload(data);
					VertexBuffer.unbind();
				}
				return new MeshParts(List.copyOf(parts), bytes);
			} catch (RuntimeException exception) {
				// Buffers already uploaded are closed before rethrowing; the CPU memory is freed
				// separately by close.
				parts.forEach(part -> part.buffer.close());
				throw exception;
			}
		}

		@Override
		public void close() {
			// Releases the CPU byte buffers; the try-with-resources blocks in render call this
			// after upload or after an exception.
			memory.values().forEach(ByteBufferBuilder::close);
		}
	}
}
