/*
 * Serializable Live2D model entry. It holds the suit id and name, the model3.json path, the action
 * id string, unlock and affection state, its motions, and the local path of the downloaded model
 * JSON. init turns action into actionIds, and setActionUnlock promotes free motions to owned.
 */
package com.veldetix.lib.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Live2dBean implements Serializable {

    private int suit_id;
    private String name;
    // {game_url}avgq/Live2d/ 下 model3.json 的路径
    private String model;
    private String action; // 动作 id，如 "1,3"
    private boolean unLock;
    private boolean love;
    private int loveNum;
    private int[] actionIds;
    private ArrayList<MotionBean> motionList;
    /**
     * Stays null until H5Sdk.saveLive2DRes has fetched every model file. Live2dActivity loads the
     * model from this path.
     */
    private String modelJsonPath;

    /**
     * Must run before getActionIds. "1,2,3" gives {1, 2, 3}, and trim also accepts "1, 3". A null
     * action throws NullPointerException, and an empty string throws NumberFormatException.
     */
    public void init() {
        String[] ids = action.split(",");
        actionIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            actionIds[i] = Integer.parseInt(ids[i].trim());
        }
    }

    public int[] getActionIds() {
        return actionIds;
    }

    /**
     * Only free motions (0) become owned (-1); locked values above 0 are left alone. motionList
     * must already be set.
     */
    public void setActionUnlock() {
        for (MotionBean motion : motionList) {
            if (motion.getUnlock_way() == 0) {
                motion.setUnlock_way(-1);
            }
        }
    }

    public int getSuit_id() {
        return suit_id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public boolean isUnLock() {
        return unLock;
    }

    public void setUnLock(boolean unLock) {
        this.unLock = unLock;
    }

    public void setLove(boolean love) {
        this.love = love;
    }

    public void setLoveNum(int loveNum) {
        this.loveNum = loveNum;
    }

    public ArrayList<MotionBean> getMotionList() {
        return motionList;
    }

    public void setMotionList(ArrayList<MotionBean> motionList) {
        this.motionList = motionList;
    }

    public String getModelJsonPath() {
        return modelJsonPath;
    }

    public void setModelJsonPath(String modelJsonPath) {
        this.modelJsonPath = modelJsonPath;
    }
}
