package vn.quaririx.iwin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptimizePngTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optimizePngTurnsEachPageIntoAPalettePngUnderItsOwnName() throws Exception {
		String out = tmp.getRoot().getPath() + File.separator;
		// Two pages of more colours than asked for; the test runs from stubs/workspace/tools.
		AssetGeneratorTest.image(new File(out + "480800", "logo.png"), 64);
		AssetGeneratorTest.image(new File(out + "480800", "logo2.png"), 64);
		String[] sizes = { "480800" };
		new AssetGenerator(sizes, new String[] { "logo" }, "", out, "Unused", "atlas", sizes, new String[] { "16" }).optimizePng();

		String[] files = new File(out + "480800").list();
		Arrays.sort(files);
		assertArrayEquals(new String[] { "logo.png", "logo2.png" }, files);
		for (String name : files)
			// Byte 25 of a PNG is the IHDR colour type; 3 is a palette image.
			assertEquals(3, Files.readAllBytes(new File(out + "480800", name).toPath())[25]);
	}
}
