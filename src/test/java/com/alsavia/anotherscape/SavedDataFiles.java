package com.alsavia.anotherscape;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import org.junit.jupiter.api.function.Executable;

/** Saved data files in a world's folder, as the host writes them, for a fresh server to load through each class's own get. */
public final class SavedDataFiles {
	public static final String A = "\"00000000-0000-0001-0000-000000000002\"", B = "\"00000000-0000-0003-0000-000000000004\"";
	public static final String UUID_A = "[I;0,1,0,2]", UUID_B = "[I;0,3,0,4]";
	public static final String STACK = "{id:\"minecraft:diamond\",count:2}";

	private SavedDataFiles() {
	}

	/** A fresh server over a world whose overworld data folder holds each name's tag as its .dat file. */
	public static MinecraftServer world(Path root, Map<String, String> files) throws Exception {
		StartedHost.server();
		Path folder = Files.createDirectories(dataFolder(root));
		for (Map.Entry<String, String> file : files.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.put("data", TagParser.parseTag(file.getValue()));
			tag.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
			NbtIo.writeCompressed(tag, folder.resolve(file.getKey() + ".dat"));
		}
		return new MinecraftServer(root);
	}

	/** The loaded data, marked changed, is saved by the server; each stored file it writes back keeps every stored field. */
	public static void assertSavedBack(MinecraftServer server, Map<String, String> stored, SavedData... loaded) throws Exception {
		Path folder = dataFolder(server.getServerDirectory());
		// The files read back must be the ones the save writes.
		for (String name : stored.keySet()) Files.delete(folder.resolve(name + ".dat"));
		for (SavedData data : loaded) data.setDirty();
		server.saveEverything(false, true, false);
		List<Executable> checks = new ArrayList<>();
		stored.forEach((name, text) -> checks.add(() -> {
			CompoundTag tag = TagParser.parseTag(text);
			CompoundTag saved = NbtIo.readCompressed(folder.resolve(name + ".dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
			for (String key : tag.getAllKeys()) assertEquals(tag.get(key), saved.get(key), () -> name + " " + key + " in " + saved);
		}));
		assertAll(checks);
	}

	private static Path dataFolder(Path root) {
		return root.resolve("world").resolve("data");
	}
}
