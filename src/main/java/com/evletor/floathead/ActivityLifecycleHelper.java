/*
 * Tracks whether any activity of the app is started and remembers the last created or resumed
 * activity, through one lazily created shared instance. registerActivityLifecycleCallbacks hangs
 * an anonymous callback on Application.App, so that field must be set first. The callback counts
 * starts minus stops and tells the listener when the count goes from 0 to 1 or from 1 to 0. The
 * empty nested callback class lets that anonymous class override only the events it uses.
 */
package com.evletor.floathead;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.SoftReference;

/**
 * 透過 callback 來更新 app 狀態的輔助類
 */
public class ActivityLifecycleHelper {
    public static final int STATE_FOREGROUND = 0;
    public static final int STATE_BACKGROUND = 1;
    /**
     * Stays STATE_FOREGROUND until the first background change, including before any callback is
     * registered.
     */
    private int currentState = STATE_FOREGROUND;
    /**
     * volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private volatile static ActivityLifecycleHelper singleton;

    /**
     * Held softly so the helper does not keep an activity alive; getCurrentActivity can return
     * null once the activity is collected, or before any activity was created or resumed.
     */
    private SoftReference<Activity> mCurrentActivity = null;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped. When moving from activity A to
     * activity B, B starts (count 2) before A stops (count 1), so no background change is
     * reported.
     */
    private int mResumeActivityCount = 0;

    private ActivityLifecycleHelper() {

    }

    public static ActivityLifecycleHelper getInstance() {
        if (singleton == null) {
            synchronized (ActivityLifecycleHelper.class) {
                if (singleton == null) {
                    singleton = new ActivityLifecycleHelper();
                }
            }
        }
        return singleton;
    }

    public int getCurrentState() {
        return currentState;
    }

    public Activity getCurrentActivity() {
        if (null == mCurrentActivity) {
            return null;
        }

        return mCurrentActivity.get();
    }

    public void registerActivityLifecycleCallbacks(final AppStateChangeListener appStateChangeListener) {
        Application.App.registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = new SoftReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = new SoftReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (mResumeActivityCount == 0) {// app 啟動或從背景進入前景
                    currentState = STATE_FOREGROUND;
                    appStateChangeListener.appTurnIntoForeground();
                }
                mResumeActivityCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mResumeActivityCount--;
                if (mResumeActivityCount == 0) {// app 進入背景
                    currentState = STATE_BACKGROUND;
                    appStateChangeListener.appTurnIntoBackGround();
                }
            }
        });
    }

    private class SimpleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }
}
