/*
 * Holds a list of photo entries; Content is Serializable so the list can pass as an Intent extra.
 */
package com.cytenia.wallpaper;

import java.io.Serializable;
import java.util.ArrayList;

public class WallpaperItem {
    public String status = "";
    public ArrayList<Content> content = new ArrayList<>();

    public class Content implements Serializable {
        public String id;
        public String photo;
        public String title;
    }
}
