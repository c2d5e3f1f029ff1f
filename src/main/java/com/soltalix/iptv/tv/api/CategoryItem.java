/*
 * Holds one category's id, name and type, read through getters; being Serializable, it can be
 * written with Java serialization, for example as an Intent extra.
 */
package com.soltalix.iptv.tv.api;

import java.io.Serializable;

/**
 * One channel category as the API lists it. Fields are set only by the constructor.
 */
public class CategoryItem implements Serializable {
    private int id;
    private String name;
    private String type;

    public CategoryItem(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
}
