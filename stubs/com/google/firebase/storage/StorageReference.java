/*
 * Stand-in for a Firebase Storage reference: a file in the bucket's local folder.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the stream into the file now; the task succeeds with a file:// download URL. */
    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask();
        try {
            file.getParentFile().mkdirs();
            try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            task.complete(new UploadTask.TaskSnapshot(android.net.Uri.fromFile(file)), null);
        } catch (IOException e) {
            task.complete(null, e);
        }
        return task;
    }
}
