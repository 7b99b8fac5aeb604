/*
 * Packs folders of images into libGDX texture atlases for each screen-size folder, and writes a
 * Java source file with static drawable fields and methods that load and fill them. main starts a
 * small LWJGL window only so that create() runs pack() once and then exits. All the emitted text
 * goes through the shared fileCode handle: pack() recreates it, then the gen methods append in a
 * fixed order of header, imports, class opening, constructor, the members of each atlas, and the
 * closing brace. optimizePng and convertToETC1 are separate steps that pack() does not call.
 */
package vn.quaririx.iwin;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.tools.texturepacker.TexturePacker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import vn.quaririx.iwin.model.Folder;

public class AssetGenerator  implements ApplicationListener {
	
	private static final String TAG = "iWinTexturePackerTool";
	/**
	 * Each entry names a subfolder under both pathSource and pathOutAtlas; the order matters
	 * because only the last entry feeds the generated code.
	 */
	private String[] screenSizes;
	private String[] packFolders;
	private String pathSource;
	private String pathOutAtlas;
	private String javaCodeFileName;
	/**
	 * Set only in pack(), so calling any gen method before pack() throws NullPointerException.
	 */
	private FileHandle fileCode;
	
	private String atlasFolderName;
	/**
	 * Parallel to optimize_colors: index i of one pairs with index i of the other, so
	 * optimize_colors must be at least as long or optimizePng throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] screenSizes_optimize;
	private String[] optimize_colors;
	
	public static void main (String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		// The window only hosts create(); nothing is ever drawn.
		config.width = 100;
		config.height = 100;
		
		String[] screenSizes = new String[] {
			"240320"
			, "320480"
			, "480800"
			, "640960"
		};
		
		String[] packFolders = new String[] {
				"background"
				, "logo"
				, "loadingscreen"
				, "loginscreen"
				, "mainscreen"
				, "otherscreen"
				
				, "gamescreen-baucua-screen"
				, "gamescreen-binh-screen"
				, "gamescreen-Cards"
				, "gamescreen-caro-screen"
				, "gamescreen-cotuong-screen"
				, "gamescreen-covua-screen"
				, "gamescreen-cuocchap-screen"
				, "gamescreen-domino-screen"
				, "gamescreen-game-common"
				, "gamescreen-newgui-game-common"
				, "gamescreen-poker-screen"
				, "gamescreen-tetris-screen"
				, "gamescreen-tienlen-screen"
				, "gamescreen-tuxi-screen"
		};
		
		
		String[] screenSizes_optimize = new String[] {
			"240320"
			, "320480"
			, "480800"
		};
		String[] optimize_colors = new String[] {"256", "256", "256" };
		
		
		// Both paths are relative to the working directory and end in a separator because pack()
		// appends the screen folder name directly.
		String pathSource = ".." + File.separator + "iWinOnline"  + File.separator + "gui" + File.separator;
		String  atlasFolderName = "atlas";
		String pathOutAtlas = ".." + File.separator + "iWinOnline" + File.separator + "assets" + File.separator + "atlas" + File.separator;
		String javaCodeFileName = "TestAssetGenerator";
		
		
		
		new LwjglApplication(new AssetGenerator(screenSizes, packFolders, pathSource, pathOutAtlas, javaCodeFileName, atlasFolderName, screenSizes_optimize, optimize_colors) , config);
	}
	private static void log(String tag, String msg){
			System.out.println(TAG + ": " + msg);
	}
	public AssetGenerator(String[] screenSizes, String[] packFolders, String pathSource, String pathOutAtlas, String javaCodeFileName, String atlasFolderName, String[] screenSizes_optimize ,String[] optimize_colors){
		this.screenSizes = screenSizes;
		this.packFolders = packFolders;
		this.pathSource = pathSource;
		this.pathOutAtlas = pathOutAtlas;
		this.javaCodeFileName = javaCodeFileName;
		this.atlasFolderName =  atlasFolderName;
		this.screenSizes_optimize = screenSizes_optimize;
		this.optimize_colors = optimize_colors;
		
	}
	
	@Override
	public void create () {
		// The whole job runs inside create(), and exit() then ends the app after this single pass.
		pack();
		Gdx.app.exit();
	}
	@Override
	public void resize (int width, int height) {
	}

	@Override
	public void render () {
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	@Override
	public void dispose () {
	}
	
	//***************************
	public void pack(){
		
		// Every later write appends, so the old file must be deleted first or its content would
		// remain at the top of the new one.
		fileCode = Gdx.files.local(javaCodeFileName + ".java");
		if(fileCode.exists()){
			fileCode.delete();
		}
		
		genCopyright();
		genImport();
		
		fileCode.writeString("/**\n*\n* @author jdoe\n*\n*/\n" , true);
		
		 fileCode.writeString("public final class "+ javaCodeFileName + "{\n\n" , true);
		 
		 genContructor();
		
		String screen = "";
		String input = "";
		String output = "";
		String name = "";
		for (int i = 0; i < screenSizes.length; i++) {
			screen = screenSizes[i];
			
			TexturePacker.Settings settings = getSettings(screen);
			
			//pack all atlas
			
			for (int j = 0; j < packFolders.length; j++) {
				name = packFolders[j]; //name of atlas
				input = pathSource + screen + File.separator +  name; //input folder
				output = pathOutAtlas + screen; // output folder
				
				// Clears stale pages from an earlier run, such as a name2.png that a smaller new
				// pack would no longer overwrite.
				deleteOldFiles(output, name);
				
				packAtlas(settings, input, output, name);
				
				// Members are generated once, from the last screen size's folder tree (640960 with
				// the list in main), so the region names are taken from that folder alone.
				if(i == screenSizes.length - 1){
					readSource(input, name); //save image path to field for each atlas
				}
				
				log(TAG, "done pack: " + name);
			}
			
			log(TAG, "done pack: "+ screen);
		}
		
		//end class
		fileCode.writeString("}" , true);
		
		genBreakLine(1);
		
	}
	/**
	 * Deletes every file whose name starts with name, ignoring case, so a prefix match also
	 * removes files of another atlas whose name begins the same way. A missing folder makes
	 * listFiles return null and nothing happens.
	 */
	private void deleteOldFiles(String output, String name) {
		File folder = new File(output);
		File[] children = folder.listFiles();
		 if(children != null && children.length > 0){
			 
		 
			int len = children.length;
			for (int i = 0; i < len ; i++) {
				if(children[i].getName().toLowerCase().startsWith(name.toLowerCase())){
					FileUtils.deleteQuietly(children[i]);
				}
			}
		 }
		
	}
	/**
	 * TexturePacker writes name.atlas and its page images into output, creating further pages when
	 * the images exceed the maximum size.
	 */
	private void packAtlas(TexturePacker.Settings settings, String input, String output, String name){
		TexturePacker.process(settings, input, output, name);
	}
	private void convertToETC1(String atlasFolderPath, String atlasName, String etc1FolderPath){
		ETCBuilder.buildETC1(atlasFolderPath, atlasName, etc1FolderPath);
	}
	
	/**
	 * Only the settings below change per screen size; everything else keeps TexturePacker's
	 * defaults. With useIndexes off, a trailing _number in an image name stays part of the region
	 * name.
	 */
	private TexturePacker.Settings getSettings(String screenSize){
			TexturePacker.Settings settings = new TexturePacker.Settings();
	
			settings.duplicatePadding = true;
			
			settings.useIndexes = false;
		
			settings.filterMin = Texture.TextureFilter.Linear;
			settings.filterMag = Texture.TextureFilter.Linear;
			
			//special settings here
			if(screenSize.equals("240320")){
				settings.maxHeight = 512;
			}
			
			if(screenSize.equals("6401136")){
				settings.maxWidth = 2048;
				settings.maxHeight = 2048;
			}
			
			if(screenSize.equals("640960")){
				settings.maxWidth = 2048;
				settings.maxHeight = 2048;
			}
			return settings;
	}
	
		
	/**
	 * Builds the Folder tree once and reuses it for the fields, the load method and the get
	 * method, each followed by a blank line.
	 */
	private void readSource(String folderPath, String name){
		Folder folder = new Folder(folderPath, name);
		genFieldFromFolder("" ,folder);
		
		genBreakLine(1);
		
		genFunctionLoadAtlas(name , folder);
		genBreakLine(1);
		
		genFunctionGetAtlas(name , folder);
		genBreakLine(1);
		
	}
	
	private void genCopyright(){
		String s = "/*\n" +
				"* Acme - iWin 2014\n" +
				"* Copyright @ 2014\n" +
				"* jdoe\n" +
				"*/\n" ;
		fileCode.writeString(s , true);
	}
	
	private  void genFunctionLoadAtlas(String name, Folder folder){
		fileCode.writeString("private static void loadAtlas_" + fixStrForField(name)+ "(){\n" , true);
		
		
		
		// For name "logo" and atlasFolderName "atlas" this emits
		// load("atlas/logo.atlas",TextureAtlas.class);
		fileCode.writeString("load(\"" + atlasFolderName +"/" + name + ".atlas" + "\"" + "," + TextureAtlas.class.getSimpleName() + ".class);\n" , true);

	
		fileCode.writeString("}\n" , true);
		
	}
	private  void genFunctionGetAtlas(String name, Folder folder){
		fileCode.writeString("private static void getAtlas_" + fixStrForField(name)+ "(){\n" , true);
		
		
		
		fileCode.writeString(TextureAtlas.class.getSimpleName() +" atlas = " +  "get(\"" + atlasFolderName +"/" + name + ".atlas" + "\"" + "," + TextureAtlas.class.getSimpleName() + ".class);\n" , true);
		
		
		// root is true because TexturePacker names regions relative to the input folder, so the
		// top folder's name must not enter the region path.
		genLoadFieldFromFolder(true, "", "" , folder);
		
		fileCode.writeString("}\n" , true);
		
	}
	
	private void genBreakLine(int numLine){
		// Zero or negative counts still write one newline.
		numLine = Math.max(numLine, 1);
		String s = "";
		for (int i = 0; i < numLine; i++) {
			s += "\n";
		}
		
		fileCode.writeString(s , true);
	}
	private void genContructor(){
		fileCode.writeString("public " + javaCodeFileName + "(){}\n\n" , true);
	
	}
	private void genImport(){
		fileCode.writeString("import com.badlogic.gdx.graphics.g2d.BitmapFont;" , true);
		fileCode.writeString("\n" , true);
		fileCode.writeString("import com.badlogic.gdx.graphics.g2d.TextureAtlas;" , true);
		fileCode.writeString("\n" , true);
		fileCode.writeString("import com.badlogic.gdx.scenes.scene2d.ui.Skin;" , true);
		fileCode.writeString("\n" , true);
		fileCode.writeString("import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;" , true);
		fileCode.writeString("\n" , true);
		fileCode.writeString("import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;" , true);
		fileCode.writeString("\n" , true);
		fileCode.writeString("import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;" , true);
		fileCode.writeString("\n\n\n" , true);

	}
	/**
	 * For parent prefix "logo" and file "btn-ok.9.png" this emits public static NinePatchDrawable
	 * logo_btn_ok;
	 */
	private void genFieldFromFile(String currentParent , vn.quaririx.iwin.model.File fi){
		String sopField = fixStrForField(fi.name);
		 //separate by _
		 if(currentParent.length() > 0){
			 sopField = currentParent + "_" + sopField;
		 }
		 fileCode.writeString("public static " + getFieldClass(fi.name) +" " +  sopField + ";", true);
		 fileCode.writeString("\n" , true);
	}
	/**
	 * An empty folder emits nothing. Children are visited in list order, and each nested folder
	 * extends the underscore-joined prefix.
	 */
	private void genFieldFromFolder(String currentParent , Folder fo){
		
		if(fo.children.size > 0){
			String sopField = fixStrForField(fo.name);
			 
			//separate by _
			if(currentParent.length() > 0){
				sopField = currentParent + "_" + sopField;
			}
				
			for (int i = 0; i < fo.children.size; i++) {
				if(fo.children.get(i) instanceof Folder){
					genFieldFromFolder(sopField, (Folder)fo.children.get(i));
				}else{
					genFieldFromFile(sopField, fo.children.get(i));
				}
			}
		}
		
	}
	/**
	 * Lower-casing first lets the extension removal also match upper-case names. ".9.png" must be
	 * removed before ".png", or "x.9.png" would become "x.9", which is not a valid identifier.
	 * Other characters pass through unchanged.
	 */
	private String fixStrForField(String s){
		
		 String out = s.toLowerCase();
		
		 out = out.replaceAll("[ -]", "_"); // lower case and replace " ", "-"
		 
		out = out.replace(".9.png", "").replace(".png", ""); // remove .png		
		 
		out = out.replaceAll("[()]", ""); //  remove ()
		 
		 
		return out;
	}
	private void genLoadFieldFromFile(String currentPath, String currentParent , vn.quaririx.iwin.model.File fi){
		String sopField = fixStrForField(fi.name);
		 //separate by _
		 if(currentParent.length() > 0){
			 sopField = currentParent + "_" + sopField;
		 }
		 
		 // For path "buttons", prefix "logo_buttons" and file "ok.9.png" this emits
		 // logo_buttons_ok = new NinePatchDrawable(atlas.createPatch("buttons/ok"));, keeping the
		 // file's own case in the region name.
		 sopField = sopField + " = " + "new " + getFieldClass(fi.name) + "(" + "atlas" + "." + getFunctionLoadFromAtlas(fi.name) + "(" + "\"" + (currentPath.length() > 0 ? currentPath + "/" : "")  +  fi.name.replace(".9.png", "").replace(".png", "") + "\"" + "));" ;
		 
		 fileCode.writeString(sopField, true);
		 fileCode.writeString("\n" , true);
		 
	}
	/**
	 * The root folder adds its name to the field prefix but not to the path. Trace: root "logo"
	 * gives path "" and prefix "logo"; child "btn" gives path "btn"; its child "a" gives path
	 * "btn/a".
	 */
	private void genLoadFieldFromFolder(boolean root, String currentPath, String currentParent , Folder fo){
		if(fo.children.size > 0){
			String sopField = fixStrForField(fo.name);
			//separate by _
			if(currentParent.length() > 0){
				sopField = currentParent + "_" + sopField;
				// A slash is added only between two path segments, never before the first one.
				if(!root){
					if(currentPath.length() > 0){
						currentPath += "/";
					}
				}
			}
			
			if(!root){
				currentPath += fo.name;
			}
			
			
			
			for (int i = 0; i < fo.children.size; i++) {
				if(fo.children.get(i) instanceof Folder){
					genLoadFieldFromFolder(false, currentPath, sopField, (Folder)fo.children.get(i));
				}else{
					genLoadFieldFromFile(currentPath, sopField, fo.children.get(i));
				}
			}
		}
		
	}
	
	private String getFieldClass(String fileName){
		// The nine-patch check comes first, so "tile_x.9.png" becomes a NinePatchDrawable; the
		// "tile" prefix check is case-sensitive.
		if(fileName.contains(".9.png")){
			return NinePatchDrawable.class.getSimpleName();
		}
		
		if(fileName.startsWith("tile")){
			return TiledDrawable.class.getSimpleName();
		}
		
		return TextureRegionDrawable.class.getSimpleName();
	}
	
	/**
	 * Must agree with getFieldClass: nine-patches are read with createPatch, while tiled and plain
	 * drawables are both built from findRegion.
	 */
	private String getFunctionLoadFromAtlas(String fileName){
		if(fileName.contains(".9.png")){
			return "createPatch";
		}
		
		return "findRegion";
	}
	
	
	///////////////// optimizeData
	public void optimizePng(){
		log(TAG, "optimizePng");
		
		// The executable path is relative to the working directory; the trailing space is trimmed
		// before it becomes an argument.
		String cmd_ = "pngquant" + File.separator + "pngquant ";
		
		for (int i = 0; i < screenSizes_optimize.length; i++) {
			
			
			for (int j = 0; j < packFolders.length; j++) {
				String name = packFolders[j];
				
				// This string is only logged; the process below receives its arguments as a list.
				String cmd = cmd_ + " " + optimize_colors[i] + " " +  pathOutAtlas +  screenSizes_optimize[i]+ File.separator + name + "*.png";
				log(TAG, "optimizePng: cmd="+cmd );
				
				Process p = null;
				try {
					// No shell runs the command, so the pages that the pattern stands for are listed
					// here, one argument each. With none, pngquant would wait for an image on its input.
					ArrayList<String> args = new ArrayList<String>(Arrays.asList(cmd_.trim(), optimize_colors[i]));
					File[] pages = new File(pathOutAtlas + screenSizes_optimize[i]).listFiles();
					for (int k = 0; pages != null && k < pages.length; k++) {
						if (pages[k].getName().startsWith(name) && pages[k].getName().endsWith(".png")) {
							args.add(pages[k].getPath());
						}
					}
					// Only the program and colour count are present, so this atlas has no pages.
					if (args.size() == 2) {
						continue;
					}
					// waitFor() makes the runs strictly sequential; the exit code is not examined.
					p = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
					
					p.waitFor();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		//rename files
		for (int i = 0; i < screenSizes_optimize.length; i++) { 
			// Every "-fs8" file in the folder is renamed, not only those of the atlases in
			// packFolders.
			File f = new File(pathOutAtlas +  screenSizes_optimize[i]);
			File[] children = f.listFiles();
			if(children == null){
				continue;
			}
			for (int j = 0; j < children.length ; j++) {
				if(children[j].getName().contains("-fs8")){
					// The original is deleted first because File.renameTo can fail on some
					// platforms when the target exists.
					new File(children[j].getPath().replace("-fs8", "")).delete();
					children[j].renameTo(new File(children[j].getPath().replace("-fs8", "")));
				}
			}
			
			
		}
		
		log(TAG, "optimizePng: DONE" );
	}
	
}
