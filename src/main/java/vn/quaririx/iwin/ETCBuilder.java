package vn.quaririx.iwin;

import com.badlogic.gdx.tools.etc1.ETC1Compressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Turns the PNG pages of a packed atlas into ETC1 files and points the .atlas file at them.
 */
public class ETCBuilder {
	private static final String TAG = "ETCBuilder";
	public static final String EXTENSION_ETC1 = ".etc1";
	public static final String EXTENSION_PNG = ".png";
	public static final String EXTENSION_ATLAS = ".atlas";
	public static void buildETC1(String atlasFolderPath, String atlasName, String etc1FolderPath){
		
		// Steps run in this order. The page names in the atlas are rewritten, the pages are moved
		// aside so the compressor input holds only them, the .etc1 output is written back into the
		// atlas folder, and finally the temporary folder is removed. If the atlas can't be rewritten
		// nothing is moved, and if the compressor throws the moved pages stay in the temporary folder.
		if (!readAtlas(atlasName, atlasFolderPath)) {
			return;
		}
		moveImage(atlasFolderPath, atlasName, "etc1");
		try {
			ETC1Compressor.process(atlasFolderPath + File.separator +"etc1" , atlasFolderPath, true, false);
		
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		try {
			FileUtils.deleteDirectory(new File(atlasFolderPath + File.separator +  "etc1"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	private static void moveImage(String atlasFolderPath, String atlasName, String newFolderName){
		int i = 2;
		 File f = new File(atlasFolderPath , atlasName + EXTENSION_PNG);
		 File newFolder = new File(atlasFolderPath + File.separator + newFolderName);
		 newFolder.mkdirs();
		 
		 // Moves name.png, then name2.png, name3.png and so on, as TexturePacker numbers its pages,
		 // and stops at the first missing number.
		 while (f.exists()) { 
			 f.renameTo(new File(atlasFolderPath + File.separator + newFolderName + File.separator , f.getName()));
			
			 f = new File(atlasFolderPath , atlasName +  ( i++)  + EXTENSION_PNG);
			  
		 }
	}
	private static boolean readAtlas(String name, String folderPath) {
	      
	      BufferedReader in = null;
	      BufferedWriter out = null;
	      
	      File infile = new File(folderPath , name + EXTENSION_ATLAS);
	      File outfile = new File(folderPath , name + "_out" + EXTENSION_ATLAS);

	      try {
	         in = new BufferedReader(new FileReader(infile));
	         out = new BufferedWriter(new FileWriter(outfile));

	         String tmp = "";
	         
	         while ( (tmp = in.readLine() ) != null) {
	     
	             // Only lines ending in ".png" (any case) are page names. "mainscreen.png" becomes
	             // "mainscreen.etc1", and region lines are copied unchanged.
	             if(tmp.length() > 4 && tmp.substring(tmp.length() - 4).equalsIgnoreCase(EXTENSION_PNG)){
	            	 tmp = tmp.replace(EXTENSION_PNG, EXTENSION_ETC1);
	             }
	        	 
	        	 out.write(tmp);
	        	 out.newLine();
	         }// end of while(...)
	         // Write errors show here, not in the close below, whose errors are ignored.
	         out.flush();
	         
	      } catch (FileNotFoundException e) {
	         e.printStackTrace();
	         return false;
	      } catch (IOException e) {
	         e.printStackTrace();
	         return false;
	      } finally {
	         if (in != null) {
	            try {
	               in.close();
	            } catch (IOException e) {
	               // ignore
	            }
	         }
	         if (out != null) {
	            try {
	               out.close();
	            } catch (IOException e) {
	               // ignore
	            }
	         }
	      }
	      
	      // The rewritten copy replaces the original only after both streams are closed, and only
	      // when it was written whole.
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
