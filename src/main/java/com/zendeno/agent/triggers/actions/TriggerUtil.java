/*
 * Reads or writes a whole file as bytes through java.nio.file.Files; writing creates the file or
 * replaces its contents.
 */
package com.zendeno.agent.triggers.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TriggerUtil {

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }
}
