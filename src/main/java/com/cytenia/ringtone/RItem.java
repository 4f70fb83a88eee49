/*
 * Holds a parsed response: a status string and a list of ringtone entries with id, name, artist,
 * photo and ringtone.
 */
package com.cytenia.ringtone;

import java.io.Serializable;
import java.util.ArrayList;

public class RItem {

    public ArrayList<Data> data;
    public String status;

    public class Data implements Serializable {
        public String id;
        public String name;
        public String artist;
        public String photo;
        public String ringtone;
    }
}
