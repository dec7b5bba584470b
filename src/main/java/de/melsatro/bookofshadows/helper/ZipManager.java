/*
 * Packs a list of files into one zip archive, and extracts a zip archive into a directory, using
 * the java.util.zip streams. Both methods catch exceptions around their work and only print them.
 * A caller therefore cannot tell whether the archive or the extracted files are complete.
 */
package de.melsatro.bookofshadows.helper;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    
    /**
     * Size of the copy buffer, and of each BufferedInputStream opened in zip().
     */
    private int BUFFER = 4096;
    
    /**
     * Zip files.
     */
    public void zip(String[] _files, String zipFile) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            
            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                
                // Each entry keeps only the name after the last '/'. Two inputs with the same file
                // name in different folders therefore give the same entry name, which makes
                // putNextEntry throw and ends the whole zip call.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                
                // Copies in chunks of up to 4096 bytes; count is how many bytes the last read
                // filled.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            
            // Closing the outer stream writes the archive's closing records and closes the file
            // stream beneath it.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Unzip files.
     */
    public void unzip(String _zipFile, String _targetLocation) {
        
        //create target location folder if not exist
        dirChecker(_targetLocation);
        
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                
                if (ze.isDirectory()) {
                    // Entry names are appended directly, so _targetLocation needs a trailing
                    // separator: "out/" plus "a/b.txt" gives "out/a/b.txt".
                    dirChecker(_targetLocation + ze.getName());
                } else {
                    File outFile = new File(_targetLocation + ze.getName());
                    // Skip entries that would end up outside the target location
                    if (!outFile.getCanonicalPath().startsWith(new File(_targetLocation).getCanonicalPath() + File.separator)) {
                        // The separator added to the target path keeps a sibling folder such as
                        // "out2" from passing as inside "out".
                        continue;
                    }
                    // Parent folders are not created here. A file entry whose folder came in no
                    // earlier directory entry makes this throw, which stops all remaining entries.
                    FileOutputStream fout = new FileOutputStream(outFile);
                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not of the archive.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    
                    zin.closeEntry();
                    fout.close();
                }
                
            }
            zin.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        
    }
    
    private void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
    
}
