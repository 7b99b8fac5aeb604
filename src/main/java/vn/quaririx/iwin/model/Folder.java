/*
 * Builds an in-memory tree of a libGDX internal directory: constructing a Folder lists its
 * entries, making a Folder for each subdirectory, whose own constructor recurses, and a plain File
 * otherwise.
 */
package vn.quaririx.iwin.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

public class Folder extends File {

	public Array<File> children = new Array<File>();

	public Folder(String path, String name) {
		super(path, name);
		this.readChildren();
	}

	private void readChildren() {
		FileHandle thisFile = Gdx.files.internal(this.path);
		// A missing path or a regular file leaves children empty.
		if (thisFile.exists() && thisFile.isDirectory()) {
			FileHandle[] thisChildren = thisFile.list();
			if (thisChildren != null && thisChildren.length > 0) {
				for (int i = 0; i < thisChildren.length; i++) {
					FileHandle f = thisChildren[i];
					File child;
					if (f.isDirectory()) {
						child = new Folder(f.path(), f.name());
					} else {
						child = new File(f.path(), f.name());
					}
					this.children.add(child);
				}
			}
		}
	}
}
