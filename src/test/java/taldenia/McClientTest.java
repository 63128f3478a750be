/*
 * Checks that McClient.openFolder creates a missing nested folder and hands its absolute path to
 * the platform, which the test observes by capturing standard output.
 */
package taldenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McClientTest {
    @Test
    void openFolderCreatesTheFolderAndHandsItToThePlatform(@TempDir Path dir) {
        File folder = dir.resolve("voices/new").toFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped only around the call and restored in finally, so later output
        // still reaches the console.
        System.setOut(new PrintStream(out, true));
        try {
            McClient.openFolder(folder);
        } finally {
            System.setOut(console);
        }
        assertTrue(folder.isDirectory());
        assertTrue(out.toString().contains("[Platform] opening " + folder.getAbsolutePath()), out::toString);
    }
}
