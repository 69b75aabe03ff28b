package com.milefen.gaming.toolbox.realname.verifyname;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.milefen.gaming.R;
import com.milefen.gaming.settings.GameSettings;

/**
 * The real-name form: a name and an 18-character ID number. Laid over the activity's decor view
 * like MessageDialog, and shown as soon as it is built.
 */
public class VerifyDialog extends RelativeLayout {
    private ViewGroup rootView;

    public interface VerifyCallback {
        void onCancel();

        void onCertain();
    }

    public VerifyDialog(Activity activity, VerifyCallback callback) {
        super(activity);

        LayoutInflater.from(activity).inflate(R.layout.layout_verify_dialog, this);
        rootView = (ViewGroup) activity.getWindow().getDecorView();

        EditText nameEt = findViewById(R.id.verify_name_et);
        EditText idEt = findViewById(R.id.verify_id_et);

        findViewById(R.id.verify_cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                callback.onCancel();
            }
        });

        findViewById(R.id.verify_certain_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEt.getText().toString().trim();
                String idNumber = idEt.getText().toString().trim();
                if (name.isEmpty() || idNumber.length() != 18) {
                    Toast.makeText(activity, "请输入姓名和18位身份证号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Characters 7-14 of the ID number are the birthday, yyyyMMdd.
                GameSettings.getInstance().setBirthday(idNumber.substring(6, 14));
                close();
                callback.onCertain();
            }
        });

        rootView.addView(this);
    }

    /** Clears VerifyName.showDialog, so the next tick can show whatever still applies. */
    private void close() {
        rootView.removeView(this);
        VerifyName.getInstance().showDialog = false;
    }
}
