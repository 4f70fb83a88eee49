/*
 * Gson target for the notification response: a status string plus a list of entries, each holding
 * one notification text.
 */
package com.cytenia.notification;

import java.util.ArrayList;

public class NotificationItem {
    public ArrayList<Content> content;
    public String status;

    public class Content {
        public String notification;

    }
}
