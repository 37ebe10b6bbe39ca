/*
 * Public fields that fastjson fills by name from sdk_params.json. A key missing from the file
 * keeps the default shown here, so a string is never null unless the file sets it to null. The
 * static instance is null until MainActivity's onCreate or the tests' loadParams sets it.
 */
package com.qualevel.game.sdk;

import com.alibaba.fastjson.JSONObject;

/**
 * The channel's settings, loaded from the asset sdk_params.json by MainActivity.
 */
public class SdkParams {
    public static SdkParams instance;

    public static SdkParams getInstance() {
        return instance;
    }

    // The game page's remote URL; its folder names the game's folder under the preload path
    public String realUrl = "";
    // The update server's base URL
    public String update = "";
    public String loginCheckServer = "";
    public boolean openLetStatus = false;
    public String productPrefix = "";
    public JSONObject productIdMap = new JSONObject();
    public JSONObject extra = new JSONObject();
    public JSONObject clientParams = new JSONObject();
}
