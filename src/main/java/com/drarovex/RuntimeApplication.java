/*
 * Callbacks around native library loading, plus access to the runtime manager.
 */
package com.drarovex;

import java.io.IOException;

public interface RuntimeApplication {
    void onLibraryPreload(Library library);
    void onLibraryLoad(Library library);
    void onLibraryLoadFailure(IOException e);
    RuntimeManager getRuntimeManager();
}
