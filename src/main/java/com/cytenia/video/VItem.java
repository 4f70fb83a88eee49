/*
 * Holds a parsed response: a status string plus a list of entries, each with id, name, photo and
 * video fields.
 */
package com.cytenia.video;

import java.io.Serializable;
import java.util.ArrayList;

public class VItem {

    public String status;
    public ArrayList<Content> content;

    public class Content implements Serializable {
        public String id;
        public String name;
        public String photo;
        public String video;
    }
}
