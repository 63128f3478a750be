// Stand-in for Minecraft's Util: only the platform that opens a folder in the file manager.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {}

    /**
     * Always LINUX here; Minecraft reports the operating system it runs on.
     */
    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** No file manager runs here: the folder it was asked to open is printed. */
        public void openFile(File file) {
            System.out.println("[Platform] opening " + file.getAbsolutePath());
        }
    }
}
