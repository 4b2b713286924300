/*
 * Reads a whole stream into memory, either as UTF-8 text or as a byte-array stream. Both methods
 * close the input stream in every case.
 */
package com.zenberel.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class InputStreamUtils {

    /**
     * Decodes in 8192-char chunks. A read error ends the loop, and the text read so far is
     * returned.
     */
    public static String toString(InputStream is) {
        final char[] buffer = new char[8192];

        Writer out = new StringWriter();

        try {
            Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int read;
            do {
                read = in.read(buffer, 0, buffer.length);
                if (read == -1)
                    break;

                out.write(buffer, 0, read);
            } while (true);
        } catch (Exception e) {
            // on read failure, whatever was read so far is returned
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        return out.toString();
    }

    /**
     * Copies all bytes in 8 KB chunks. If reading fails, an empty stream is returned and the
     * failure is logged.
     */
    public static ByteArrayInputStream toByteStream(InputStream is) {
        ByteArrayOutputStream os;
        byte[] buff = new byte[8 * 1024];
        ByteArrayInputStream rv = new ByteArrayInputStream(new byte[0]);
        try {
            os = new ByteArrayOutputStream(8 * 1024);
            int l;
            while ((l = is.read(buff)) != -1) {
                os.write(buff, 0, l);
            }
            rv = new ByteArrayInputStream(os.toByteArray());
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("toByteStream", "failed to copy input stream!");
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        return rv;
    }
}
