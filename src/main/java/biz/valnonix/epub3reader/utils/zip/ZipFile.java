/*
 * Reads one entry of a zip archive into a string, and writes entries from an open ZipInputStream
 * to disk, optionally through a Decrypter. getFileSourcesByName opens and closes its own stream.
 * save works on a stream the caller owns: the caller positions it with getNextEntry before each
 * call, and save closes the current entry when it is done. Both methods copy data in chunks of
 * Constants.BUFFER_SIZE bytes.
 */
package biz.valnonix.epub3reader.utils.zip;

import android.net.Uri;

import biz.valnonix.epub3reader.Constants;
import biz.valnonix.epub3reader.epub.Decrypter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLockInterruptionException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ZipFile {
	static public String XHTML = "xhtml";

	/**
	 * Returns the text of the first non-directory entry whose name contains fileName as a
	 * substring. For example, "text.xhtml" also matches "OEBPS/chapter/text.xhtml". Returns an
	 * empty string if no entry matches or if an IOException occurs.
	 */
	static public String getFileSourcesByName(File file, String fileName) {
		String result = "";
  	  	ZipEntry entry;

  	  	ZipInputStream zipInputStream = null;

        try {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file),Constants.BUFFER_SIZE));
            zipInputStream = zin;

        	buffer : while ((entry = zin.getNextEntry()) != null) {
        		if (entry.getName().contains(fileName) && !entry.isDirectory()) {
        	    	  		    	  		    
        	    	  ByteArrayOutputStream baos = null;
        	    	  // getSize is -1 when the archive does not record the size, and it can be 0.
        	    	  // In either case the output buffer starts at its default capacity and grows
        	    	  // as needed.
        	    	  if((int)entry.getSize() > 0) {
        	    			baos = new ByteArrayOutputStream((int)entry.getSize()); 
        	    	  } else {
        	    			baos = new ByteArrayOutputStream(); 
        	    	  }
        	    			
        	    	  byte[] buffer = new byte[Constants.BUFFER_SIZE];
        	    			
        	    	  for (;;)  { 
        	    		    int nBytes = zin.read(buffer); 
        	    		    // ZipInputStream.read returns -1 at the end of the current entry, so
        	    		    // the loop ends there.
        	    		    if (nBytes <= 0) break; 
        	    		    baos.write(buffer, 0, nBytes); 
        	    	  }
        	    	  
        	    	  // Decodes with the platform default charset.
        	    	  result = new String(baos.toByteArray());
        	    			
        	    	  // The labelled break ends the outer loop at the first match, so later
        	    	  // matching entries are never read.
        	    	  break buffer;
        	    }
        	}

        	
        } catch (IOException e) {
        	e.printStackTrace();
		} finally {
			try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	  
    	  return result;	  	  
	}
	
	/**
	 * Writes one entry under folder. It decrypts unless decrypter is null or the entry's last
	 * path segment is listed in notDecrypt. The entry is closed here, so the caller moves on with
	 * getNextEntry.
	 */
	public static void save(File folder, ZipInputStream isOfZip, ZipEntry entry, Decrypter decrypter, List<String> notDecrypt) throws IOException {
		File file = new File(folder.getPath(), entry.getName());

		// skip entries whose names resolve outside the target folder
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			return;
		}
		
		if (entry.isDirectory()) {	 
			if (!file.isDirectory()) {
			    file.mkdirs();
			}
			 
			return;	// if Directory – create it and move
		}
		
		// Only the last path segment is compared against notDecrypt. "a/b/cover.jpg" yields
		// "cover.jpg".
		List<String> partsFileName = Uri.parse(entry.getName()).getPathSegments();
		String fileName = partsFileName.get(partsFileName.size() - 1);
		
		// Decryption wraps the zip stream itself, so reading in either reaches the same entry
		// data.
		InputStream in = !notDecrypt.contains(fileName) && decrypter != null ? decrypter.decrypt(isOfZip) : isOfZip;
 	  				
 	  	byte[] buffer = new byte[Constants.BUFFER_SIZE];
 	  	FileOutputStream fos = null;
 	  	
 	  	try { 	  		
 	  		// Parent folders are created first, because entries can arrive before or without their
 	  		// directory entries.
 	  		file.getParentFile().mkdirs();
 	  		fos = new FileOutputStream(file, false);
 	  		
 		    for (;;)  { 
 		      int nBytes = in.read(buffer); 
 		      if (nBytes <= 0) break;
 		      
 		      fos.write(buffer, 0, nBytes);
 		    } 
 		    
 	  	} catch (FileNotFoundException e) {
 	  		throw e;
 	  	} catch (FileLockInterruptionException e) {
 	  		e.printStackTrace();
 	  	} catch (ZipException e) {
 	  		// A corrupt entry leaves a partial file behind, so it is removed before the error is
 	  		// rethrown. Other IOExceptions from reading propagate without deleting it.
 	  		file.delete();
 	  		throw e;
 	  	} finally {
		    try {
		    	// Closing the entry here, even on failure, lets the caller continue with the next
		    	// getNextEntry.
		    	isOfZip.closeEntry();
		    } catch (IOException ex) {
		    	ex.printStackTrace();
		    }
 	  		
 	  		if (fos != null) {
 	  			try {
 	  				fos.flush();
 	  				fos.close();
 	  			} catch (IOException e) {
					e.printStackTrace();
				}
 	  		}	
 	  	}
	}
	
}
