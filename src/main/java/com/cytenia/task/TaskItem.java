/*
 * Gson target for the task-list reply: a status that Task compares with "success" and
 * "session_expired", a message, and a list of Content rows.
 */
package com.cytenia.task;

import java.util.ArrayList;

public class TaskItem {

    public String status;
    public String message;
    public ArrayList<Content> content;

    public class Content {

        public String name = "";
        public String impressions = "";
        public String installs = "";
        public String videos = "";
        public String isComplete = "";
        public String isEmpty = "";
        public String photo = "";
    }
}
