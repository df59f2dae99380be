/*
 * Looks up the user named by the userCallNumber extra: from the joined history row when isHistory
 * is set, or else from the stored users. The screen closes at once when neither lookup finds one.
 * The profile picture is the stored image if there is one, else a default picked by gender code.
 */
package com.zendaza.argo.Activity.main;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

/**
 * A stored user's profile (extra userCallNumber): picture, name, country and flag. From the
 * history (extra isHistory) it also shows when the call was.
 */
public class UserProfileDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        findViewById(R.id.profile_close).setOnClickListener(v -> finish());
        String callNumber = getIntent().getStringExtra("userCallNumber");
        // Without isHistory no history lookup is made, and the call time stays hidden.
        HistoryItem history = getIntent().getBooleanExtra("isHistory", false)
                ? DBHelper.getInstance().getJoinedHistoryUser(callNumber) : null;
        UserInfo user = history != null ? history.getUserInfo() : DBHelper.getInstance().getUser(callNumber);
        // With no user there is nothing to show, so the screen closes before any view is filled.
        if (user == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.profile_user_name)).setText(user.getUserName());
        ((TextView) findViewById(R.id.profile_country_text)).setText(UserInfo.getDisplayCountryCode(user.getCountryCode()));
        ((ImageView) findViewById(R.id.profile_flag_img)).setImageResource(FlagData.valueOf(user.getCountryCode()).getDrawableId());
        TextView time = findViewById(R.id.profile_matching_time);
        time.setVisibility(history != null ? View.VISIBLE : View.GONE);
        if (history != null) time.setText(history.getMatchingTime());
        ImageView picture = findViewById(R.id.profile_user_img);
        // In both cases the image is read by the extra's call number, not by the found user.
        byte[] img = DBHelper.getInstance().getUserProfileImg(callNumber);
        if (img != null) {
            picture.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            picture.setImageResource(GlobalApplication.getDefaultProfileResId(user.getGenderCode(), true, false));
        }
    }
}
