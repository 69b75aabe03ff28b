/*
 * Draws a message panel straight into the hosting Activity's decor view, instead of opening a
 * separate dialog window. Callers build it with message and tips text, chain addButton or
 * addDismissButton, then call show. VerifyName.showDialog works as a shared flag: show attaches
 * the view only while the flag is false and then sets it. An addButton click clears the flag
 * again, while an addDismissButton click leaves it set. The context must be an Activity, since the
 * constructor casts it to reach the window.
 */
package com.milefen.gaming.toolbox.realname.verifyname;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milefen.gaming.R;
import com.milefen.gaming.utils.Logger;

public class MessageDialog extends RelativeLayout {
    private LinearLayout buttonsLayout;
    private ViewGroup rootView;
    private Context context;
    /**
     * Uses the same log tag as VerifyName, so both classes' messages appear under one tag.
     */
    static Logger logger = new Logger("SampleSDK");

    public interface ButtonCallback {
        void onClick();
    }
    public MessageDialog(Context context, String message, String tips) {
        super(context);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_message_dialog, this);
        buttonsLayout = findViewById(R.id.btns_linear);
        // The dialog attaches itself here on show and removes itself from here on a button click,
        // so it covers the whole window.
        rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView();

        TextView message_tv = findViewById(R.id.dialog_message_tv);
        TextView tips_tv = findViewById(R.id.tips_tv);

        logger.infoLog("message_tv: " + message_tv + " tips_tv: " + tips_tv + " message: " + message + " tips: " + tips);

        message_tv.setText(message);
        tips_tv.setText(tips);
    }

    /**
     * On click, the flag is cleared and the callback runs first, and only then is removal posted.
     * A callback that ends the process, like VerifyName's exit button, leaves the removal unrun.
     */
    public MessageDialog addButton(String btnName, Button btn, ButtonCallback callback) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Every button gets 40 px side margins and the same weight, so buttons added in a row
        // share its width evenly.
        p.rightMargin = 40;
        p.leftMargin = 40;
        p.weight = 5;

        btn.setBackgroundColor(Color.rgb(80, 114, 190));
        btn.setTextSize(20);
        btn.setTextColor(Color.WHITE);

        btn.setText(btnName);
        buttonsLayout.addView(btn, p);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyName.getInstance().showDialog = false;

                callback.onClick();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.removeView(MessageDialog.this);
                    }
                });
            }
        });

        return this;
    }

    /**
     * If another dialog already holds the flag, this one is never attached, yet the flag stays
     * true.
     */
    public void show() {
        if (!VerifyName.getInstance().showDialog) {
            rootView.addView(MessageDialog.this);
        }

        VerifyName.getInstance().showDialog = true;
    }

    /**
     * Both the callback and the removal run inside one posted task, and VerifyName.showDialog is
     * not cleared, so a later show() will not attach until an addButton click resets it.
     */
    public MessageDialog addDismissButton(String btnName, Button btn, ButtonCallback callback) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        p.rightMargin = 40;
        p.leftMargin = 40;
        p.weight = 5;

        btn.setBackgroundColor(Color.rgb(80, 114, 190));
        btn.setTextSize(20);
        btn.setTextColor(Color.WHITE);

        btn.setText(btnName);
        buttonsLayout.addView(btn, p);

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onClick();

                        rootView.removeView(MessageDialog.this);
                    }
                });
            }
        });

        return this;
    }
}
