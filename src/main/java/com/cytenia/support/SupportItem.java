/*
 * Gson fills this from the history response: a top-level status string and a content list whose
 * entries carry question, answer, their own status, and dates.
 */
package com.cytenia.support;

import java.util.ArrayList;

public class SupportItem {

    public ArrayList<Content> content = new ArrayList<>();
    public String status;

    public class Content {
        public String ticket_no;
        public String question;
        public String answer;
        public String status;
        public String title;
        public String question_date;
        public String answer_date;


    }
}
