/*
 * Shows a full-screen notice built entirely in code, with one prompt line and one confirm button,
 * and the app icon in the title bar. Every way out (the button, the back key, or the system
 * closing dialogs because Home was pressed) goes through closeAllActivity, which finishes this
 * activity and then calls UpdateChecker.destoryActivity. The Home-key receiver is registered in
 * onCreate and unregistered in onDestroy, so its lifetime matches the activity.
 */
package com.velbetix.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogActivity extends Activity
{
    private static final String FORCE_PMP = "发现新版本，请点击通知栏中图标下载更新";

    private static final String FORCE_QUIT = "确定";

    private LinearLayout mLinearLayout;

    private InnerRecevier mInnerRecevier = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The left-icon window feature has to be requested before setContentView; the icon itself
        // can only be set after the content view exists, further down.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        mLinearLayout = new LinearLayout(this);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mLinearLayout.setPadding(0, 4, 0, 0);

        // new TextView
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams tvLayoutParamsFF = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvLayoutParamsFF);
        tv.setGravity(Gravity.CENTER);
        tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        tv.setText(FORCE_PMP);

        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setMeasureWithLargestChildEnabled(true);
        Button button = new Button(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        button.setText(FORCE_QUIT);
        button.setOnClickListener(mAddContentListener);
        mLinearLayout.addView(tv);
        mLinearLayout.addView(ll);
        ll.addView(button);
        setContentView(mLinearLayout);

        // The title icon is the application's own icon, read from its ApplicationInfo at runtime.
        int iconId = this.getApplicationContext().getApplicationInfo().icon;
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

        // register broadcastreceiver for system dialog close (home key)
        mInnerRecevier = new InnerRecevier();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(mInnerRecevier, intentFilter);
        // Touches outside the window do not close it, leaving the button, the back key and the
        // Home key as the only exits.
        setFinishOnTouchOutside(false);
    }

    /**
     * Always finishes this activity first and then calls UpdateChecker.destoryActivity, whichever
     * exit triggered it.
     */
    private void closeAllActivity()
    {
        this.finish();
        UpdateChecker.destoryActivity();
    }

    private View.OnClickListener mAddContentListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            closeAllActivity();
        }

    };

    /**
     * Back is overridden so it ends the same way as the button instead of only finishing this
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        closeAllActivity();
    }

    class InnerRecevier extends BroadcastReceiver
    {
        // SYSTEM_DIALOG_REASON_KEY = "reason" (Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        final String SYSTEM_DIALOG_REASON_KEY = "reason";

        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        // home key pressed
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        /**
         * Only the close-system-dialogs action whose reason extra equals the home-key value closes
         * the screen; recent-apps and global-actions reasons, or a missing reason, are ignored.
         * The null check keeps a broadcast without the extra from throwing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // system message Intent.ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS"
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
                {
                    Log.d("DialogActivity", "DialogActivity home");
                    closeAllActivity();
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The null guard plus the reset make unregistering happen at most once, since
        // unregistering a receiver that is no longer registered throws IllegalArgumentException.
        if (mInnerRecevier != null)
        {
            unregisterReceiver(mInnerRecevier);
            mInnerRecevier = null;
        }
        super.onDestroy();
    }

}
