package com.zaldefen.ulifeplus.net.cyulife.model;

/**
 * One camera of the eLife cloud list: its uid ("id") and name.
 */
public class CyuLifeCamera {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
