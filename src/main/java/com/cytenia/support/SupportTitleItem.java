/*
 * Holds a list of id and name string pairs, with no behavior.
 */
package com.cytenia.support;

import java.util.ArrayList;

class SupportTitleItem {

    ArrayList<Content> content = new ArrayList<>();

    class Content {
        String id;
        String name;
    }
}
