/*
 * Stand-in for the pdfviewer library's error listener: told why a file could not be loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
