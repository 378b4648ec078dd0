/*
 * Gzips a string at the best compression level and returns the bytes, or null for null or empty
 * input or any exception.
 */
package com.valdavik.engage.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
	static public byte[] compress(String str) {
		byte[] gzipBlob = null;
		
		try {
		    if (str == null || str.length() == 0) {
		        return gzipBlob;
		    }
		
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    // The anonymous subclass's initializer sets the level on the inherited deflater before
		    // any data is written.
		    GZIPOutputStream gzip = new GZIPOutputStream(out) {{
		    	def.setLevel(Deflater.BEST_COMPRESSION);
		    }};
		    gzip.write(str.getBytes());
		    gzip.close();
		
		    gzipBlob = out.toByteArray();
		} catch (Exception e) {
			// Return a null array 
		}
		
	    return gzipBlob;
	}
}
