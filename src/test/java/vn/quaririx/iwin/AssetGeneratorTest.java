/*
 * Runs AssetGenerator as a headless libGDX application over a temporary folder tree and checks its
 * output. The image helper writes small PNGs, including nine-patch borders, and the ETC1 and PNG
 * tests use it too. The test lays out one mainscreen folder per screen size and plants a leftover
 * page. It then runs the generator, waits for the loop thread to end, and inspects the atlases and
 * the generated Java class.
 */
package vn.quaririx.iwin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssetGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Lets the test wait until create() has run and the app has exited, as main's window does. */
	static class App extends HeadlessApplication {
		App(ApplicationListener listener) {
			super(listener);
		}

		/**
		 * Blocks until the loop thread ends; if the listener never exits, the test hangs here.
		 */
		void join() throws InterruptedException {
			mainLoopThread.join();
		}
	}

	static void image(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		// Fills the image with opaque pixels whose red and green grow with x and y. For size 6,
		// x*40 peaks at 200 and x*y at 25, so no channel spills into the next.
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				image.setRGB(x, y, 0xff000000 | (x * 40 << 16) | (y * 40 << 8) | (x * y));
		if (file.getName().endsWith(".9.png")) {
			// A nine-patch border: clear, with one black split pixel on each edge.
			for (int i = 0; i < size; i++) {
				// For size 6, size/2 is 3, so pixel 3 of each edge row and column is black and the
				// rest are transparent.
				int pixel = i == size / 2 ? 0xff000000 : 0;
				image.setRGB(i, 0, pixel);
				image.setRGB(0, i, pixel);
				image.setRGB(i, size - 1, pixel);
				image.setRGB(size - 1, i, pixel);
			}
		}
		ImageIO.write(image, "png", file);
	}

	@Test
	public void createPacksEachSizeAndWritesTheDrawableClass() throws Exception {
		String[] sizes = { "240320", "320480" };
		String gui = tmp.newFolder("gui").getPath() + File.separator;
		String out = tmp.newFolder("atlas").getPath() + File.separator;
		for (String size : sizes) {
			String folder = gui + size + File.separator + "mainscreen" + File.separator;
			image(new File(folder + "sub", "icon.png"), 6);
			image(new File(folder, "frame.9.png"), 6);
			image(new File(folder, "tileBg.png"), 6);
			image(new File(folder, "Btn-OK (1).png"), 6);
			image(new File(folder, "num_9.png"), 6);
		}
		// A page file named as if from an earlier run; the test expects the generator to delete
		// it.
		File old = new File(out + "240320", "mainscreen3.png");
		image(old, 2);

		App app = new App(new AssetGenerator(sizes, new String[] { "mainscreen" }, gui, out, "GeneratedByAssetGeneratorTest", "atlas", sizes, new String[] { "256", "256" }));
		app.join();

		for (String size : sizes) {
			assertTrue(new File(out + size, "mainscreen.atlas").exists());
			assertTrue(new File(out + size, "mainscreen.png").exists());
		}
		assertFalse(old.exists());

		// The class file is read from the working directory, not from the temporary folder.
		String code = FileUtils.readFileToString(new File("GeneratedByAssetGeneratorTest.java"), StandardCharsets.UTF_8);
		assertTrue(code.contains("public final class GeneratedByAssetGeneratorTest{"));
		assertTrue(code.contains("public static TextureRegionDrawable mainscreen_sub_icon;"));
		// The expected names show the mapping: sub/icon becomes mainscreen_sub_icon and "Btn-OK
		// (1)" becomes mainscreen_btn_ok_1, while the region name keeps the file name without its
		// extension.
		assertTrue(code.contains("public static TextureRegionDrawable mainscreen_btn_ok_1;"));
		assertTrue(code.contains("mainscreen_sub_icon = new TextureRegionDrawable(atlas.findRegion(\"sub/icon\"));"));
		assertTrue(code.contains("mainscreen_frame = new NinePatchDrawable(atlas.createPatch(\"frame\"));"));
		assertTrue(code.contains("mainscreen_tilebg = new TiledDrawable(atlas.findRegion(\"tileBg\"));"));
		assertTrue(code.contains("mainscreen_btn_ok_1 = new TextureRegionDrawable(atlas.findRegion(\"Btn-OK (1)\"));"));
		assertTrue(code.contains("load(\"atlas/mainscreen.atlas\",TextureAtlas.class);"));
		// The generated class imports each drawable type that its fields use.
		for (String type : new String[] { "TextureRegionDrawable", "NinePatchDrawable", "TiledDrawable" })
			assertTrue(code.contains("import com.badlogic.gdx.scenes.scene2d.utils." + type + ";\n"));
		// A name ending in _9 still gives a TextureRegionDrawable; only frame.9.png was expected
		// to give a NinePatchDrawable.
		assertTrue(code.contains("mainscreen_num_9 = new TextureRegionDrawable(atlas.findRegion(\"num_9\"));"));
	}
}
