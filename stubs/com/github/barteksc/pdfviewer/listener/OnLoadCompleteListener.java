/*
 * Stand-in for the pdfviewer library's load listener: told the page count once a file loads.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
