/*
 * Stand-in for the chat library's image loader callback: the app supplies it, the chat adapters
 * call it for avatars, dialog photos and image messages.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
