/*
 * Shows a large centred spinner on an otherwise empty full-screen layout. The live instance is
 * kept in a static field, so the static close() can finish it with RESULT_OK from code that holds
 * no reference to it. Back finishes it with RESULT_CANCELED instead.
 */
package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitActivity extends Activity {

    /**
     * Only the most recently created instance is tracked; a newer one replaces the reference to an
     * older one.
     */
    private static WaitActivity sThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sThis = this;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ProgressBar pgb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        linearLayout.addView(pgb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDestroy() {
        // Back or the system may end it without close(); the finished screen is not kept.
        if (sThis == this)
            sThis = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing when no instance is tracked, so a second call, or a call after Back, has no
     * effect.
     */
    public static void close() {
        if (sThis != null) {
            sThis.setResult(RESULT_OK);
            sThis.finish();
            sThis = null;
        }
    }
}
