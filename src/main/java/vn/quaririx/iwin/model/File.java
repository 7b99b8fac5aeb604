package vn.quaririx.iwin.model;

/**
 * One entry of the folder tree that the generator reads: its path and its file name.
 */
public class File {

	public String path;
	public String name;

	public File(String path, String name) {
		this.path = path;
		this.name = name;
	}
}
