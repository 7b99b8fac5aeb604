/*
 * Checks that ETCBuilder.buildETC1, from both the vn.quaririx and the vn.lanbevan package, turns
 * each PNG page of a packed atlas into an ETC1 file. A helper packs a two-page atlas with
 * TexturePacker and keeps the decoded pages, so their sizes can be compared with the ETC1 headers.
 * A second test cuts one page short and expects both PNG pages to be kept unchanged in an etc1
 * subfolder.
 */
package vn.quaririx.iwin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.badlogic.gdx.tools.texturepacker.TexturePacker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ETCBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Packs logo.atlas with two pages, logo.png and logo2.png, and returns the page sizes. */
	private Map<String, BufferedImage> twoPageAtlas(File out) throws Exception {
		File in = tmp.newFolder();
		AssetGeneratorTest.image(new File(in, "a.png"), 6);
		// A subfolder with settings of its own is packed on a page of its own.
		AssetGeneratorTest.image(new File(in, "sub/b.png"), 5);
		FileUtils.writeStringToFile(new File(in, "sub/pack.json"), "{}", StandardCharsets.UTF_8);
		TexturePacker.process(in.getPath(), out.getPath(), "logo");
		// The pages are read back before conversion, because buildETC1 is expected to delete the
		// PNG files.
		Map<String, BufferedImage> pages = new HashMap<String, BufferedImage>();
		for (String page : new String[] { "logo", "logo2" })
			pages.put(page, ImageIO.read(new File(out, page + ".png")));
		return pages;
	}

	private void assertConverted(File out, Map<String, BufferedImage> pages) throws Exception {
		String atlas = FileUtils.readFileToString(new File(out, "logo.atlas"), StandardCharsets.UTF_8);
		assertFalse(atlas.contains(".png"));
		for (Map.Entry<String, BufferedImage> page : pages.entrySet()) {
			// Each page line must end in .etc1 where it ended in .png, and each ETC1 header must
			// give the same width and height as the PNG it replaced.
			assertTrue(atlas.contains(page.getKey() + ".etc1\n"));
			assertFalse(new File(out, page.getKey() + ".png").exists());
			ETC1.ETC1Data data = new ETC1.ETC1Data(new FileHandle(new File(out, page.getKey() + ".etc1")));
			assertEquals(page.getValue().getWidth(), data.width);
			assertEquals(page.getValue().getHeight(), data.height);
			// Releases the buffer that holds the compressed data.
			data.dispose();
		}
		// The etc1 folder is expected only when conversion fails, as the next test shows.
		assertFalse(new File(out, "etc1").exists());
	}

	@Test
	public void buildETC1ConvertsEveryPageInBothCopies() throws Exception {
		File out = tmp.newFolder();
		Map<String, BufferedImage> pages = twoPageAtlas(out);
		ETCBuilder.buildETC1(out.getPath(), "logo", out.getPath());
		assertConverted(out, pages);

		out = tmp.newFolder();
		pages = twoPageAtlas(out);
		vn.lanbevan.iwin.ETCBuilder.buildETC1(out.getPath(), "logo", out.getPath());
		assertConverted(out, pages);
	}

	@Test
	public void buildETC1KeepsThePagesWhenTheCompressorFails() throws Exception {
		for (int copy = 0; copy < 2; copy++) {
			File out = tmp.newFolder();
			twoPageAtlas(out);
			// The second page is cut short, as by an interrupted copy.
			File page = new File(out, "logo2.png");
			// Twenty bytes keep the 8-byte PNG signature but cut the header chunk short, so the
			// page cannot be decoded.
			byte[] bytes = Arrays.copyOf(FileUtils.readFileToByteArray(page), 20);
			FileUtils.writeByteArrayToFile(page, bytes);
			// Copy 0 runs the vn.quaririx ETCBuilder and copy 1 the vn.lanbevan one, each on a
			// fresh folder.
			if (copy == 0)
				ETCBuilder.buildETC1(out.getPath(), "logo", out.getPath());
			else
				vn.lanbevan.iwin.ETCBuilder.buildETC1(out.getPath(), "logo", out.getPath());
			assertTrue(new File(out, "etc1/logo.png").exists());
			assertArrayEquals(bytes, FileUtils.readFileToByteArray(new File(out, "etc1/logo2.png")));
		}
	}
}
