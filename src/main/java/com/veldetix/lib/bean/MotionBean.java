/*
 * Serializable motion entry. The name is used to start the motion, and unlock_way follows the
 * codes in the class comment. Only unlock_way can change once the object exists.
 */
package com.veldetix.lib.bean;

import java.io.Serializable;

// unlock_way：0 免费，-1 已拥有，大于 0 未解锁
public class MotionBean implements Serializable {

    private int id;
    private String name;
    private int unlock_way;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnlock_way() {
        return unlock_way;
    }

    public void setUnlock_way(int unlock_way) {
        this.unlock_way = unlock_way;
    }
}
