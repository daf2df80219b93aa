package com.we.cjwords.user;

import android.content.Context;

import com.we.cjwords.util.PreferenceHelper;

/**
 * Keeps the signed-in user (user id, phone, salt) in the app's preferences, so it survives a
 * restart and is emptied with them by PreferenceHelper's clear calls.
 */
public class UserInfoManager {
    private static final UserInfoManager instance = new UserInfoManager();
    private Context context;

    public static UserInfoManager getInstance() {
        return instance;
    }

    /**
     * Gives the manager the context its preferences are read through; the launcher calls it at
     * start, and saving a user does it too.
     */
    public void init(Context context) {
        // Only the application context is kept, so this singleton never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    public void saveUesrInfo(Context context, String userId, String phone, String salt) {
        // The context is set first so the getters work even if the launcher's init has not run
        // yet.
        init(context);
        PreferenceHelper.setString(context, "userid", userId);
        PreferenceHelper.setString(context, "phone", phone);
        PreferenceHelper.setString(context, "salt", salt);
    }

    public String getUserid() {
        // Before any init there is no context to read with, so the getters give "" instead of
        // throwing.
        return context == null ? "" : PreferenceHelper.getString(context, "userid", "");
    }

    public String getSalt() {
        return context == null ? "" : PreferenceHelper.getString(context, "salt", "");
    }
}
