/*
 * Checks two StructureFiles helpers. save writes into a folder that does not exist yet and names
 * each file after the lowest free number, skipping files already there without touching them.
 * expandEnvironment replaces %NAME% with the value from a given map, matching names without regard
 * to case, inserting values exactly as written and leaving unknown variables unchanged.
 */
package com.alsavia.anotherscape.structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureFilesTest {
	@Test
	void savedSchematicsTakeTheNextFreeNumberAndNeverOverwrite(@TempDir Path root) throws IOException {
		Path folder = root.resolve(StructureFiles.FOLDER);
		assertEquals(folder.resolve("1.schem"), StructureFiles.save(folder, new byte[] {1}));
		// A hand-written 3.schem leaves a gap, so the next save fills 2 and the save after that
		// skips 3 and takes 4.
		Files.write(folder.resolve("3.schem"), new byte[] {3});
		assertEquals(folder.resolve("2.schem"), StructureFiles.save(folder, new byte[] {2}));
		assertEquals(folder.resolve("4.schem"), StructureFiles.save(folder, new byte[] {4}));
		assertArrayEquals(new byte[] {3}, Files.readAllBytes(folder.resolve("3.schem")));
		assertEquals(List.of("1.schem", "2.schem", "3.schem", "4.schem"),
				Files.list(folder).map(path -> path.getFileName().toString()).sorted().toList());
	}

	@Test
	void windowsVariablesExpandIgnoringCaseAndKeepUnknownOnesLiterally() {
		// The value holds a dollar sign followed by a digit, which must come through unchanged in
		// the expanded text.
		Map<String, String> environment = Map.of("USERPROFILE", "C:\\Users\\a$1");
		assertEquals("C:\\Users\\a$1\\Desktop %MISSING%",
				StructureFiles.expandEnvironment("%userprofile%\\Desktop %MISSING%", environment));
	}
}
