package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view, shows the action bar with its Up arrow when a
 * parent screen is reachable, logs screen views and posts the delayed ad load after the first resume.
 */
public abstract class AndromoActivity extends Activity {
    private static final String TAG = "AndromoActivity";
    private boolean delayedAdLoadPosted;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics has no service here: the screen view is only logged.
        Log.i(TAG, "Screen view: " + getActivityTitleForAnalytics() + " (" + getActivityTypeForAnalytics() + ")");

        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            getWindow().getDecorView().post(this::onDelayedAdLoad);
        }
    }

    /**
     * Called once, after the first onResume, when the ad network's delayed load is due.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findDeclaredActivity(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first of the class names that this app declares as an activity, or null.
     */
    static String findDeclaredActivity(Activity activity, String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                if (IntentHelper.declaresActivity(activity, className)) {
                    return className;
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a parent screen can be reached; the answer is worked out once per navigation
     * name and kept.
     */
    public static class ParentActivityChecker {
        private final Map<String, Boolean> reachable = new HashMap<>();

        public ParentActivityChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String navigation) {
            Boolean answer = reachable.get(navigation);
            if (answer == null) {
                answer = findDeclaredActivity(activity, activity.getParentClassNamesArray()) != null;
                reachable.put(navigation, answer);
            }
            return answer;
        }
    }
}
