/*
 * Stand-in for the image viewer's loader: the app puts a drawable resource or a URL into the
 * viewer's PhotoView. (Reached as ...imageviewe.ImageLoader.ImageLoader: a package and a class,
 * since Java lets no nested type share its outer class's name.)
 */
package cn.com.open.mooc.component.imageviewe.ImageLoader;

import com.github.chrisbanes.photoview.PhotoView;

public interface ImageLoader {
    void display(PhotoView photoView, int resId);

    void display(PhotoView photoView, String url);
}
