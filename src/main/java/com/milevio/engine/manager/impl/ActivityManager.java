/*
 * Tracks the most recently reported active Activity through a soft reference, so the tracker never
 * keeps the activity strongly reachable. init seeds it only when the config's context is itself an
 * Activity.
 */
package com.milevio.engine.manager.impl;

import android.app.Activity;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.manager.Manager;

import java.lang.ref.SoftReference;

public class ActivityManager implements Manager {

    private SoftReference<Activity> activeActivityRef;

    @Override
    public void init(MileVioRunConfig config) {
        if (config.getContext() instanceof Activity) {
            notifyActivityActive((Activity) config.getContext());
        }
    }

    @Override
    public void release() {

    }

    /**
     * 当前Activity处于活跃状态
     *
     * @param activity
     */
    public void notifyActivityActive(Activity activity) {
        // Replaces any earlier reference, so only the latest activity is kept.
        this.activeActivityRef = new SoftReference<Activity>(activity);
    }

    /**
     * 获取当前正在活跃的 Activity，如果没有 Activity 被初始化，返回null
     *
     * @return
     */
    public Activity getActiveActivity() {

        // Null when nothing was ever set, or when the garbage collector has cleared the soft
        // reference.
        return activeActivityRef == null ? null : this.activeActivityRef.get();
    }
}
