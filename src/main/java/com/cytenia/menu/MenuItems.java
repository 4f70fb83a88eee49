/*
 * Holds a menu response: status and message strings plus a list of entries with name, color, menu
 * and icon.
 */
package com.cytenia.menu;

import java.util.ArrayList;

public class MenuItems {
    public String status = "";
    public String message = "";

    public ArrayList<Menu> menu = new ArrayList<>();

    public class Menu {
        public String name;
        public String color;

        public String menu;
        public String icon;
    }
}
