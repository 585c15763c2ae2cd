/*
 * Copies files byte for byte through a fixed 8 KB buffer; the String overload wraps both paths in
 * File and delegates.
 */
package com.veldevex.androidapp.util.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies source over target, replacing what target held.
     */
    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int length;
                // A 20,000-byte file is copied in reads of 8192, 8192 and 3616 bytes; read then
                // answers -1, which ends the loop.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks close the output before the input, and still close the
            // input when opening the target throws.
            in.close();
        }
    }

    public static void copyFile(String source, String target) throws IOException {
        copyFile(new File(source), new File(target));
    }
}
