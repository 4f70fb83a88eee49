/*
 * Holds a parsed menu response: a status plus entries with an id, a name and a photo URL.
 */
package com.cytenia.video;

import java.util.ArrayList;

public class VMenuItem {

    public String status;
    public ArrayList<Content> content;

    public class Content {
        public String id;
        public String name;
        public String photo;
    }
}
