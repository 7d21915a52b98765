/*
 * Serializable background entry shared between the game data and Live2dActivity. unlock_type uses
 * the codes in the class comment, selected marks the background shown, and path is the local image
 * file.
 */
package com.veldetix.lib.bean;

import java.io.Serializable;

// unlock_type：0 免费，-1 已拥有，大于 0 未解锁
public class BgBean implements Serializable {

    private int id;
    private String static_Image;
    private int unlock_type;
    private boolean selected;
    /**
     * Stays null until the image is cached; the tests wait for it to become non-null.
     */
    private String path;

    public int getId() {
        return id;
    }

    public String getStatic_Image() {
        return static_Image;
    }

    public int getUnlock_type() {
        return unlock_type;
    }

    public void setUnlock_type(int unlock_type) {
        this.unlock_type = unlock_type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
