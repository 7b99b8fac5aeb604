package vn.lanbevan.iwin;

import com.badlogic.gdx.tools.etc1.ETC1Compressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ETCBuilder {
	private static final String TAG = "ETCBuilder";
	public static final String EXTENSION_ETC1 = ".etc1";
	public static final String EXTENSION_PNG = ".png";
	public static final String EXTENSION_ATLAS = ".atlas";

	/**
	 * Order matters: the atlas text is rewritten to name .etc1 pages first, then the PNG pages go
	 * into a temporary "etc1" subfolder, which the compressor reads from and writes its output
	 * next to the atlas. If the atlas can't be rewritten nothing is moved.
	 */
	public static void buildETC1(String atlasFolderPath, String atlasName, String etc1FolderPath) {
		if (!readAtlas(atlasName, atlasFolderPath))
			return;
		moveImage(atlasFolderPath, atlasName, "etc1");
		try {
			ETC1Compressor.process(atlasFolderPath + File.separator + "etc1", atlasFolderPath, true, false);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Runs only once compression succeeded; deleting the temporary folder also deletes the moved
		// source PNGs, so after a failure they stay in it.
		try {
			FileUtils.deleteDirectory(new File(atlasFolderPath + File.separator + "etc1"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Move all images which have the same name prefix into a new folder
	 * 
	 * @param atlasFolderPath
	 *            - the path to the folder which contains that files
	 * @param atlasName
	 *            - name of atlas eg: au_rong
	 * @param newFolderName
	 *            - name of new folder eg: etc1
	 */
	private static void moveImage(String atlasFolderPath, String atlasName, String newFolderName) {

		// Moves name.png, then name2.png, name3.png and so on, as TexturePacker numbers its pages,
		// stopping at the first missing index. If name.png is absent, nothing moves.
		File f = new File(atlasFolderPath, atlasName + EXTENSION_PNG);
		File newFolder = new File(atlasFolderPath + File.separator + newFolderName);
		// The target folder must exist before renameTo can move files into it.
		newFolder.mkdirs();
		int i = 2;

		while (f.exists()) {
			f.renameTo(new File(atlasFolderPath + File.separator + newFolderName + File.separator, f.getName()));
			f = new File(atlasFolderPath, atlasName + i + EXTENSION_PNG);
			i++;
		}
	}

	/**
	 * Read content from the atlas file and write it into an temp atlas file in order to fix the new etc1 texture files path
	 * 
	 * @param name
	 *            - name of atlas eg: au_rong
	 * @param folderPath
	 *            - the path to the folder which contains that files
	 * @return false if the atlas could not be read or rewritten whole; it is then left as it was
	 */
	private static boolean readAtlas(String name, String folderPath) {
		BufferedReader in = null;
		BufferedWriter out = null;
		File infile = new File(folderPath, name + EXTENSION_ATLAS);
		File outfile = new File(folderPath, name + "_out" + EXTENSION_ATLAS);
		try {
			in = new BufferedReader(new FileReader(infile));
			out = new BufferedWriter(new FileWriter(outfile));

			String tmp;
			while ((tmp = in.readLine()) != null) {
				// Only lines ending in ".png" (any case) and longer than the bare extension are
				// page names; other atlas lines are copied unchanged.
				if (tmp.length() > 4 && tmp.substring(tmp.length() - 4).equalsIgnoreCase(EXTENSION_PNG))
					tmp = tmp.replace(EXTENSION_PNG, EXTENSION_ETC1);
				out.write(tmp);
				out.newLine();
			}
			// Write errors show here, not in the close below, whose errors are ignored.
			out.flush();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}

		// The original is replaced by the rewritten copy only after both streams are closed in the
		// finally block.
		infile.delete();
		outfile.renameTo(infile);
		return true;
	}

	private static void log(String tag, String message) {
		System.out.println(tag + ": " + message);
	}

	private static void err(String tag, String message) {
		System.err.println(tag + ": " + message);
	}
}
