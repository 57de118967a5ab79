/*
 * Stand-in for Firebase Storage (an outside server): a bucket is a folder under
 * java.io.tmpdir/firebase-storage, named by the bucket of the gs:// URL.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** "gs://bucket/some/path" is the file some/path in the bucket's folder. */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.replaceFirst("^gs://", "");
        int slash = rest.indexOf('/');
        File bucket = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"),
                slash < 0 ? rest : rest.substring(0, slash));
        return new StorageReference(slash < 0 ? bucket : new File(bucket, rest.substring(slash + 1)));
    }
}
