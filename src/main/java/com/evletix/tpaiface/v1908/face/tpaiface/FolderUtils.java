package com.evletix.tpaiface.v1908.face.tpaiface;

import java.io.File;

public class FolderUtils {
    /**
     * True when a file or folder exists at the path; a null path counts as missing.
     */
    public static boolean file_is_exists(String path) {
        return path != null && new File(path).exists();
    }
}
