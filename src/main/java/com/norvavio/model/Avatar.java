/*
 * A read-only avatar made of a name, a drawable resource id and a string resource id for its
 * display name.
 */
package com.norvavio.model;

public class Avatar {
    private String Name;
    private int DrawableResource;
    private int StringNameResource;

    /**
     * Leaves StringNameResource at 0, so getStringNameResource returns 0 for avatars built this
     * way.
     */
    public Avatar(String name, int res){
        this.Name = name;
        this.DrawableResource = res;
    }

    public Avatar(String name, int drawableRes, int stringRes){
        this.Name = name;
        this.DrawableResource = drawableRes;
        this.StringNameResource = stringRes;
    }

    public String getName() {
        return Name;
    }

    public int getDrawableResource() {
        return DrawableResource;
    }

    public int getStringNameResource() {
        return StringNameResource;
    }
}
