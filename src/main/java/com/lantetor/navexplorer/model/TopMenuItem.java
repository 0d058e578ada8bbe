/*
 * Holds a display name and a nav icon string, both set in the constructor and read only through
 * getters.
 */
package com.lantetor.navexplorer.model;

public class TopMenuItem {

    private String name;
    private String navIcon;

    public TopMenuItem(String name, String navIcon) {

        this.name = name;
        this.navIcon = navIcon;
    }

    public String getName() {
        return name;
    }

    public String getNavIcon() {
        return navIcon;
    }
}
