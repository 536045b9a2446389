package com.quadavan.inbox;

import android.content.Context;

import java.io.File;

public final class InboxStorage {

    private static final String ROOT_DIR_NAME = "quadavan";

    private InboxStorage() {
    }

    /**
     * The library's storage root, inside the app's files directory. It is not created here.
     */
    public static File getStorageDirectory(Context context) {
        return new File(context.getFilesDir(), ROOT_DIR_NAME);
    }
}
