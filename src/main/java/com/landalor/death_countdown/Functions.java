package com.landalor.death_countdown;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's private files (Context.openFileOutput), so that getFileStreamPath
 * finds what writein wrote.
 */
public class Functions {

    /** Replaces the file's text. A failed write is dropped: the callers have no way to retry. */
    public void writein(String file, String text, Context context) {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }

    /** Returns the file's text; a missing file throws, which callers catch. */
    public String readin(String file, Context context) throws IOException {
        try (FileInputStream in = context.openFileInput(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
