/*
 * Plain data holder that Gson fills from the history reply, with each transfer row kept as
 * strings.
 */
package com.cytenia.redeem;

import java.util.ArrayList;

public class RedeemHistoryItem {

    /**
     * Starts as empty, so when the key is absent the equals check in the activity still has a
     * value to call on.
     */
    public String isWhatsApp = "";
    public String status;
    public ArrayList<Content> content;

    public class Content{
        public String transaction_id;
        public String status;
        public String name;
        public String charge;
        public String charge_type;
        public String charge_amount;
        public String final_amount;
        public String request_date; //Transaction date
        public String amount;
        public String point;
        public String account_id;
        public String reason;
        public String active_percentage;
    }

}
