/*
 * Menu response shape: a status plus entries, each with id, name and photo.
 */
package com.cytenia.ringtone;

import java.util.ArrayList;

public class RMenuItem {
    public ArrayList<Content> content;
    public String status;

    public class Content {
        public String id;
        public String name;
        public String photo;
    }
}
