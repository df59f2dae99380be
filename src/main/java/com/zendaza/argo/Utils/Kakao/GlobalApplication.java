/*
 * Application subclass that sets up process-wide services when the app starts: multidex, the
 * static instance and context, ArgoConstants, the Kakao SDK, a crash handler and tracking of the
 * foreground activity. The crash handler records the top stack frame as a Firebase Analytics event
 * and then passes the exception to the handler that was installed before it. Static helpers also
 * choose a default profile drawable from a gender and two flags.
 */
package com.zendaza.argo.Utils.Kakao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.kakao.auth.KakaoSDK;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;

public class GlobalApplication extends Application {
    /**
     * Set in onCreate and read through getGlobalApplicationContext, so it is null before the
     * application has been created.
     */
    private static GlobalApplication mInstance;
    private static Context mAppContext;

    /**  앱이 죽었다 살아나도 currentActivity 어카운트 하기위해 사용. */
    private static Activity currentActivity;

    /**
     * Returns the activity last created, started or resumed; it is null after a pause until the
     * next activity starts or resumes, for example while the app is in the background.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * singleton 애플리케이션 객체를 얻는다.
     * @return singleton 애플리케이션 객체
     */
    public static GlobalApplication getGlobalApplicationContext() {
        // Throws until onCreate has stored the instance.
        if(mInstance == null)
            throw new IllegalStateException("this application does not inherit GlobalApplication");

        return mInstance;
    }

    // multidex 관련
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed after super.attachBaseContext, because the base context must exist before the
        // secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = this;
        mInstance = this;

        // give ArgoConstants load and create
        new ArgoConstants();

        // The crash handler is installed after this call, so a failure while the Kakao SDK
        // initializes reaches whatever handler was set before.
        KakaoSDK.init(new KakaoSDKAdapter());

        /* 예외 핸들러 시작
         * 처리되지 않은 예외를 Firebase Analytics 에 기록합니다. */
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared on every pause, so code reading getCurrentActivity must handle null.
                currentActivity = null;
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
        });

    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * Argo 기본 이미지 값을 얻는다.
     * @return Argo 기본 이미지 값
     */
    public static int getDefaultProfileResId(String gender) {
        // Same as the full overload with the small size and no logo.
        return getDefaultProfileResId(gender, false, false);
    }

    /**
     * The logo flag wins over gender, and a gender that matches neither constant, or null, also
     * gets the logo; equals is called on the constants, so a null gender is allowed.
     */
    public static int getDefaultProfileResId(String gender, boolean isBig, boolean isLogoImage) {
        if (isLogoImage)
            return isBig
                    ? R.drawable.img_profile_logo_big
                    : R.drawable.img_profile_logo;
        if (ArgoConstants.GENDER_FEMALE.equals(gender))
            return isBig
                    ? R.drawable.img_profile_woman_big
                    : R.drawable.img_profile_woman;
        else if (ArgoConstants.GENDER_MALE.equals(gender))
            return isBig
                    ? R.drawable.img_profile_man_big
                    : R.drawable.img_profile_man;
        else {
            return isBig
                    ? R.drawable.img_profile_logo_big
                    : R.drawable.img_profile_logo;
        }
    }

    // 예외처리 핸들러
    static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * The handler that was the default when this one was built in onCreate; every crash is
         * passed on to it after being logged.
         */
        private final Thread.UncaughtExceptionHandler defaultUEH;

        public ExceptionHandler()
        {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            try
            {
                // The finally block passes the exception on even when logging throws, so the crash
                // still reaches the previous handler.
                firebaseTrace(ex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // re-throw critical exception further to the os (important)
                defaultUEH.uncaughtException(thread, ex);
            }
        }

        private void firebaseTrace(Throwable ex) {

            Bundle params = new Bundle();
            // Only the top stack frame is used; a throwable with an empty stack trace makes this
            // throw, and uncaughtException catches that.
            params.putString("ex_stack_trace_short",
                    ex.getClass().getSimpleName() + " " + ex.getStackTrace()[0].getFileName() + ":" + ex.getStackTrace()[0].getLineNumber());
            params.putString("ex_stack_trace", ex.getStackTrace()[0].toString());
            // Nothing is logged when the analytics instance has not been set.
            if (ArgoConstants.mFirebaseAnalytics != null
            ) ArgoConstants.mFirebaseAnalytics.logEvent("CRASH", params);

        }
    }
}
