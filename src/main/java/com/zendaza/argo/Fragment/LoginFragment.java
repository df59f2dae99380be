/*
 * Runs the sign-in screen. Email login and email sign-up go to the app's server, and Facebook,
 * Google and Kakao sign-in go through checkExternalUser; each outcome is reported to a host
 * listener. The email paths validate the form, wipe local data when the email differs from the
 * stored one, then call userCheck or userRegist. Each provider path turns its profile into a JSON
 * object with id, email, first_name and sometimes gender, birthday and profileUrl, then calls
 * checkExternalUser. When that check replies 404, a main-thread Handler message starts
 * userExternalLogin, which registers the account and may download and upload a profile picture
 * before calling onUserCheck(true).
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.LoginWebViewActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Dialog.BirthYearSelectDialog;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.InputGenderDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.KakaoSDKAdapter;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment inflates its view once and reuses it. Every server reply writes its results to
 * shared preferences, DBHelper tables and ArgoConstants static fields, which other screens read
 * after onUserCheck fires.
 */
public class LoginFragment extends BaseFragment {
    /**
     * These values are Message.what codes for mHandler. The three external-login codes also tell
     * userExternalLogin which provider the JSON came from, so all four must stay distinct for the
     * switch in handleMessage to route correctly.
     */
    private static final int USER_EXTERNAL_LOGIN_FACEBOOK = 102;
    private static final int USER_EXTERNAL_LOGIN_GOOGLE = 103;
    private static final int USER_EXTERNAL_LOGIN_KAKAOTALK = 104;
    private static final int FACEBOOK_PROFILE_DOWNLOADED = 101;
    /**
     * Set on the first onCreateView and kept, so a later onCreateView returns the same tree and
     * initComponent does not attach its listeners twice.
     */
    private View mView;

    /**
     * Created in onCreate and fed every activity result in onActivityResult, which is how the
     * Facebook login callback registered in facebookLogin receives its result.
     */
    private CallbackManager mCallbackManager;

    private EditText mEmailInputView;
    private EditText mPasswordInputView;
    /**
     * Read once from preferences in initComponent. Each login path compares it with the email
     * about to be used and wipes the local database and preferences when they differ. It stays
     * null when nothing was stored.
     */
    private String mPreviousEmail;
    /**
     * Assigned from the server reply on registration before any picture download starts. The
     * background download in downloadFacebookProfile reads it to key the stored image.
     */
    private String myUserCallNumber;
    private RelativeLayout mMainBoxLayout;
    private TextView mBirthYearView;
    /**
     * Set through addLoginFragmentEventListener and possibly null, so every call site checks it
     * first.
     */
    private LoginFragmentEventListener mListener;
    /**
     * Overwritten only when a server reply carries a non-null reportCode, so a value from an
     * earlier reply in the same fragment instance remains for a later pause dialog.
     */
    private String reportCode = null;

    /**
     * Request code for the Google sign-in intent; onActivityResult handles the result only when
     * the code matches.
     */
    public static final int RC_SIGN_IN = 1;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Holds the Kakao session callback created on each kakaoLogin call, after the session's
     * earlier callbacks are cleared.
     */
    private SessionCallback mKakaocallback;

    /**
     * Assigned in initComponent; hideKeyboard relies on it being set before the first touch on the
     * main layout.
     */
    private InputMethodManager imm;

    /**
     * All three provider clients are set up here, before the view exists. This ensures that every
     * button handler attached later in initComponent finds its client ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Google client asks for an ID token bound to the web client id resource, plus the
        // email, so handelGoogleSignInResult can read getEmail.
        super.onCreate(savedInstanceState);
        // 페이스북 콜백
        mCallbackManager = CallbackManager.Factory.create();

        // 구글 로그인 설정
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Needs a non-null activity, which a fragment has once it is attached and onCreate runs.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // 카카오 로그인 설정
        try {
            // KakaoSDK.init throws AlreadyInitializedException when the SDK was set up earlier in
            // the process, for example when this fragment is created a second time. Catching that
            // exception lets recreation proceed.
            KakaoSDK.init(new KakaoSDKAdapter());
        } catch (KakaoSDK.AlreadyInitializedException e) {
            // 이미 초기화됨
        }

        // 해시값 가져오기
        getAppKeyHash();
    }

    /**
     * Returns the cached view when present, so initComponent and its listener setup run only once
     * per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_login, container, false);
            initComponent();
        }
        return mView;
    }

    /**
     * Wires every control on the screen. It must run after mView is inflated because every lookup
     * goes through mView.findViewById.
     */
    private void initComponent() {
        imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        RelativeLayout mainLayout = mView.findViewById(R.id.layout_fragment_login);
        // Returning false leaves the touch unconsumed, so children such as the input fields and
        // buttons still receive it after the keyboard is hidden.
        mainLayout.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        mMainBoxLayout = mView.findViewById(R.id.main_box_layout);
        // The email form starts hidden; the email_join_btn handler is what makes it visible.
        mMainBoxLayout.setVisibility(View.INVISIBLE);
        mBirthYearView = mView.findViewById(R.id.join_birth);
        mEmailInputView = mView.findViewById(R.id.login_email);
        mPasswordInputView = mView.findViewById(R.id.login_pwd);
        Switch switchButton = mView.findViewById(R.id.sign_switch);
        // The stored email may be missing, blank or the literal text "null"; all three cases are
        // treated as no previous login.
        mPreviousEmail = Utils.getSharedPrefString("loginEmail");
        CustomLog.d("ARGO", "email : " + mPreviousEmail);
        if (mPreviousEmail != null && !mPreviousEmail.trim().equals("") && !mPreviousEmail.equals("null")) {
            mEmailInputView.setText(mPreviousEmail);
            // A remembered email puts the form in login mode and sets the switch to match, so the
            // login button rather than sign-up is offered.
            arrangeMainBoxLayout(true);
            ((Switch) mView.findViewById(R.id.sign_switch)).setChecked(true);
        }

        // 로그인과 회원가입 스위치 버튼
        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> arrangeMainBoxLayout(isChecked));

        // Login path: validate with signup=false, so birth year and gender are not checked. Then
        // clear local data when the account changes, and call userCheck.
        mView.findViewById(R.id.btn_login).setOnClickListener(v -> {
            String email = mEmailInputView.getText().toString();
            String password = mPasswordInputView.getText().toString();
            if (checkRegistValue(false, email, password, null, null)) {
                if (mPreviousEmail != null && !mPreviousEmail.equals(email)) {
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }
                userCheck(email, password);
            } else {
                // checkRegistValue may already have shown its own toast, so some invalid inputs
                // produce two toasts.
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        // Sign-up path: needs the full field check and also a regex match on the email, which
        // login does not require.
        mView.findViewById(R.id.btn_sign_up).setOnClickListener(v -> {
            String email = mEmailInputView.getText().toString();
            String password = mPasswordInputView.getText().toString();
            String birthYear = mBirthYearView.getText().toString();
            // getGender never returns empty, so the gender condition in checkRegistValue does not
            // fail on this path.
            String genderCode = getGender();

            if (checkRegistValue(true, email, password, birthYear, genderCode) && checkEmailForm(email)) {
                if (mPreviousEmail != null && !mPreviousEmail.equals(email)) {
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }
                userRegist(email, password, birthYear, genderCode);
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        // Birth year and gender start hidden and appear only when arrangeMainBoxLayout(false) runs
        // from the switch.
        mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);

        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        // Both input backgrounds are tinted with the primary color; SRC_IN keeps the drawable's
        // shape and replaces its color.
        mEmailInputView.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        mPasswordInputView.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        mView.findViewById(R.id.join_birth).setOnClickListener(v -> {
            BirthYearSelectDialog dialog = new BirthYearSelectDialog(getActivity());
            // The chosen year is written into the birth text view, and the sign-up handler reads
            // that text as birthYear.
            dialog.setListener((year) -> mBirthYearView.setText(year));
            dialog.show();
        });

        TextView emailBoxText = mView.findViewById(R.id.join_email_box_text);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags while adding the
        // underline.
        emailBoxText.setPaintFlags(emailBoxText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // ArgoConstants.isYaja and isGuroja are build flags that change the look of this screen;
        // the isGuroja flag also hides the email join button.
        if (ArgoConstants.isYaja) {
            emailBoxText.setTextColor(getResources().getColor(R.color.text_gray));
        }

        if (ArgoConstants.isGuroja) {
            // 구로자는 이메일 자체가입 없음
            mView.findViewById(R.id.email_join_btn).setVisibility(View.INVISIBLE);
        }
        // Shows the form and forces login mode. setChecked(true) also fires the switch listener
        // when the switch was off, which repeats the same arrangement.
        mView.findViewById(R.id.email_join_btn).setOnClickListener(v -> {
            mView.findViewById(R.id.main_box_layout).setVisibility(View.VISIBLE);
            arrangeMainBoxLayout(true);
            ((Switch) mView.findViewById(R.id.sign_switch)).setChecked(true);
        });

        // The request is sent only when the email field is non-blank and contains "@". The dialog
        // is shown right away in both cases, so its text never depends on the server reply.
        mView.findViewById(R.id.find_pwd).setOnClickListener(v -> {
            String email = mEmailInputView.getText().toString();
            CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog(getActivity());
            customConfirmDialog.setTitleText(getActivity().getString(R.string.LN_LOGIN_FIND_PASSWORD));
            // Example: an empty field or "abc" shows the prompt to enter an email and sends
            // nothing; "a@b" sends a request.
            if (email.trim().equals("") || !email.contains("@")) {
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_INPUT_EMAIL));
            } else {
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_SEND_EMAIL));
                userForgotPassword(email);
                // 비밀번호 찾기
            }
            customConfirmDialog.setConfirmText(getActivity().getString(R.string.LN_CONFIRM));
            customConfirmDialog.show();
        });

        TextView ingoreNewText = mView.findViewById(R.id.ignore_new_text);
        // Wraps the layout text in parentheses at runtime; this runs once because initComponent
        // runs once per view.
        ingoreNewText.setText("(" + ingoreNewText.getText().toString() + ")");

        mView.findViewById(R.id.terms_text).setOnClickListener(v -> {
            String serviceUrl = ArgoConstants.TERMS_SERVICE_URL;
            // Terms and privacy both open LoginWebViewActivity with the target page passed in the
            // "url" extra.
            Intent webIntent = new Intent(getContext(), LoginWebViewActivity.class);
            webIntent.putExtra("url", serviceUrl);
            // FLAG_ACTIVITY_NO_USER_ACTION suppresses the user-leaving callback on the current
            // activity while the web page opens.
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(webIntent);
        });

        mView.findViewById(R.id.policy_text).setOnClickListener(v -> {
            String privacyPolicyUrl = ArgoConstants.PRIVACY_POLICY_URL;
            Intent webIntent = new Intent(getContext(), LoginWebViewActivity.class);
            webIntent.putExtra("url", privacyPolicyUrl);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(webIntent);
        });


        /*-------------------- 3rd Party Logins ----------------------------*/

        // 페이스북 로그인
        mView.findViewById(R.id.facebook_join_btn).setOnClickListener(v -> {
            facebookLogin();
        });

        // 구글 로그인
        mView.findViewById(R.id.google_join_btn).setOnClickListener(v -> {
            googleLogin();
        });

        // 카카오톡 로그인
        mView.findViewById(R.id.kakao_join_btn).setOnClickListener(v -> {
            kakaoLogin();
        });

        // 한국이 아닌경우 카카오톡 버튼을 보이지 않게한다.
        mView.findViewById(R.id.kakao_join_btn).setVisibility(View.GONE);
        if (ArgoConstants.NETWORK_COUNTRY_CODE != null) {
            if (ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
                mView.findViewById(R.id.kakao_join_btn).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every result goes to the Facebook callback manager first, which acts only on its own request
     * codes. The Google result is handled only for RC_SIGN_IN.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // facebook CallBack
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Google CallBack
        if (requestCode == RC_SIGN_IN) {
            // getSignedInAccountFromIntent returns a Task that is already complete, so
            // handelGoogleSignInResult can read it synchronously.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handelGoogleSignInResult(task);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 유저 처리
    ///////////////////////////////////////////////////////////////////////////

    // 페이스북 로그인
    private void facebookLogin() {
        // Requests profile, email and gender read permissions. facebookLoginSuccess then asks the
        // Graph API for id, first_name, picture, email and birthday.
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        permissionNeeds.add("user_gender");

        // An existing access token skips the Facebook login UI and goes straight to fetching the
        // profile.
        if (AccessToken.getCurrentAccessToken() != null) {
            facebookLoginSuccess();
        } else {
            // The login result arrives through mCallbackManager from onActivityResult and is
            // delivered to the callback registered just below.
            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    CustomLog.d("ARGO", "페이스북 UserId : " + loginResult.getAccessToken().getUserId());
                    CustomLog.d("ARGO", "페이스북 Value : " + loginResult.getAccessToken().toString());
                    facebookLoginSuccess();
                }

                @Override
                public void onCancel() {
                    CustomLog.d("ARGO", "페이스북 로그인 취소, " +
                            "이미 로그인 되어 있으면 해당 정보로 로그인 시도");
                    // After a cancel, a token that is still present is used as if the login had
                    // succeeded.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        facebookLoginSuccess();
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    // Errors only toast and log; no loading indicator is shown on this path, so
                    // none needs dismissing.
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                    CustomLog.d("ARGO", "페이스북 로그인 에러, " + error.toString());
                }
            });
        }
    }

    // 구글 로그인
    private void googleLogin() {
        // Starts Google's account picker. The result returns through onActivityResult with
        // RC_SIGN_IN and is parsed by handelGoogleSignInResult.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    // 카카오 로그인
    private void kakaoLogin() {
        // Clearing the session's callbacks first means repeated taps leave only this one callback
        // registered. When checkAndImplicitOpen reports false, an explicit open is started. The
        // excluded-native auth type is passed to that open call.
        mKakaocallback = new LoginFragment.SessionCallback();
        Session.getCurrentSession().clearCallbacks();
        Session.getCurrentSession().addCallback(mKakaocallback);
        if (!Session.getCurrentSession().checkAndImplicitOpen()) {
            Session.getCurrentSession().open(AuthType.KAKAO_TALK_EXCLUDE_NATIVE_LOGIN, getActivity());
        }
    }

    /**
     * Requests the listed Kakao profile fields. On success it builds the same JSON keys the
     * Facebook and Google paths use, so checkExternalUser and userExternalLogin treat all three
     * alike.
     */
    protected void KakaorequestMe() {
        List<String> keys = new ArrayList<>();
        keys.add("properties.nickname");
        keys.add("properties.profile_image");
        keys.add("kakao_account.email");
        keys.add("kakao_account.gender");
        keys.add("kakao_account.age_range");
        keys.add("kakao_account.birthday");

        UserManagement.getInstance().me(keys, new MeV2ResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                // This one Kakao error code shows a network-retry toast; every other failure is
                // only logged.
                if (errorResult.getErrorCode() == -777) {
                    Toast.makeText(getContext(), "카카오톡 서버의 네트워크가 불안정합니다. " + "잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("ARGO", "오류로 카카오로그인 실패 ");
                }
            }

            @Override
            public void onFailureForUiThread(ErrorResult errorResult) {
                super.onFailureForUiThread(errorResult);
                Log.e("ARGO", "requestMe onFailureForUiThread message : " + errorResult.getErrorMessage());
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d("ARGO", "오류로 카카오로그인 실패 ");
            }

            @Override
            public void onSuccess(MeV2Response result) {
                try {
                    String userId = String.valueOf(result.getId());
                    String email = result.getKakaoAccount().getEmail();
                    String userName = result.getNickname();
                    String profileUrl = result.getProfileImagePath();
                    String age = null;
                    String birthday = null;
                    String birthYear = null;
                    String gender = null;
                    // The age range and gender are read only when Kakao returns them; otherwise
                    // they stay null and the JSON gets null for those keys.
                    if (result.getKakaoAccount().getAgeRange() != null) {
                        age = result.getKakaoAccount().getAgeRange().getValue();
                    }
                    // The birthday value is only logged; the JSON "birthday" key receives the
                    // derived birth year instead.
                    birthday = result.getKakaoAccount().getBirthday();
                    if (result.getKakaoAccount().getGender() != null) {
                        gender = result.getKakaoAccount().getGender().getValue();
                    }
                    if (age != null) {
                        // The birth year is taken from the lower bound of the range. For example,
                        // "20~29" gives "20", and the birth year becomes the current calendar year
                        // minus 22. A range that does not start with a number makes parseInt
                        // throw, which the catch below absorbs, so checkExternalUser is not
                        // called.
                        age = age.split("~")[0];
                        birthYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - (Integer.parseInt(age) + 2));
                    }
                    Log.i("ARGO", "userId:" + userId);
                    Log.i("ARGO", "email:" + email);
                    Log.i("ARGO", "userName:" + userName);
                    Log.i("ARGO", "profileUrl:" + profileUrl);
                    Log.i("ARGO", "age:" + age);
                    Log.i("ARGO", "birthYear:" + birthYear);
                    Log.i("ARGO", "birthday:" + birthday);
                    Log.i("ARGO", "gender:" + gender);

                    // Keys match the Facebook Graph names (id, email, first_name) so the later
                    // code needs no per-provider parsing. profileUrl is a Kakao-only extra.
                    JSONObject json = new JSONObject();
                    json.put("id", userId);
                    json.put("email", email);
                    json.put("first_name", userName);
                    json.put("profileUrl", profileUrl);
                    json.put("gender", gender);
                    json.put("birthday", birthYear);
                    // The JSON is handed over before the Kakao logout below. The server check does
                    // not depend on the Kakao session once the data is captured.
                    checkExternalUser(json, ArgoConstants.LOGIN_TYPE_KAKAOTALK);

                    // 로그 아웃
                    UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
                        @Override
                        public void onCompleteLogout() {
                            Log.d("ARGO","kakao logout complete.");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The two modes are exact complements across the same five views. Login mode shows
     * find-password and the login button; sign-up mode shows birth year, gender and the sign-up
     * button.
     */
    private void arrangeMainBoxLayout(boolean isLogin) {
        if (isLogin) {
            mView.findViewById(R.id.find_pwd).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.find_pwd).setVisibility(View.GONE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_login).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.VISIBLE);
        }
    }

    // 페이스북 계정으로 로그인
    private void facebookLoginSuccess() {
        // Graph request for the current user's node, with the user id as the path. The "type"
        // parameter is sent alongside the field list.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,picture," + "email,birthday");
        parameters.putString("type", "large");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                AccessToken.getCurrentAccessToken().getUserId(),
                parameters,
                HttpMethod.GET,
                response -> {
                    // A null response does nothing, so no server check starts on that path.
                    if (response != null) {
                        // 사용자 정보 JSON에서 받는다.
                        CustomLog.d("ARGO", "facebookLoginSuccess response : " + response.getJSONObject());
                        checkExternalUser(response.getJSONObject(), ArgoConstants.LOGIN_TYPE_FACEBOOK);
                    }
                }).executeAsync();
    }

    // 준회원 체크
    private void checkExternalUser(JSONObject infoResponse, String type) {
        // Asks the server whether this provider account already exists. It maps the login type to
        // a registerType; a type outside the three leaves registerType unset.
        RequestParams params = new RequestParams();
        try {
            CustomLog.d("ARGO", "checkExternalUser : " + infoResponse.toString());
            params.put("userId", infoResponse.getString("id"));
            if (type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                params.put("registerType", ArgoConstants.FACEBOOK);   // 외부로그인 타입 (google, facebook..)
            } else if (type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                params.put("registerType", ArgoConstants.GOOGLE);   // 외부로그인 타입 (google, facebook..)
            } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK)) {
                params.put("registerType", ArgoConstants.KAKAOTALK);   // 외부로그인 타입 (google, facebook..)
            }
            params.put("appType", ArgoConstants.APP_TYPE);
            params.add("imei", DeviceInfo.getInstance().getImei());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            if (mListener != null) {
                mListener.dismissLoading();
            }
            return;
        }

        ApiHelper.getInstance().externalUserCheck(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + resultStr);
                try {
                    // The reply is parsed twice: once into UserInfo for the database and once as
                    // raw JSON for the email, accountPause and reportCode fields.
                    UserInfo info = Utils.parseJsonData(resultStr, UserInfo.class);
                    String userCallNumber = info.getUserCallNumber();
                    int flag = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                    // isInserted returns -25535 for the insert branch and 25535 for the update
                    // branch; any other value writes nothing to UserTable.
                    if (flag == -25535) {
                        DBHelper.getInstance().insertUser(info);
                    } else if (flag == 25535) {
                        DBHelper.getInstance().updateUser(userCallNumber, info);
                    }

                    JSONObject json = new JSONObject(resultStr);
                    String email = json.getString("email");
                    // getBoolean throws when accountPause is absent, which drops to the catch and
                    // shows the retry toast.
                    boolean accountPause = json.getBoolean("accountPause");

                    if (!json.isNull("reportCode")) {
                        reportCode = json.getString("reportCode");
                    }

                    String gender = info.getGenderCode();
                    String birthYear = info.getBirthYear();
                    String country = info.getCountryCode();

                    Utils.putSharedPrefString("loginEmail", email);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", birthYear);
                    Utils.putSharedPrefString("genderCode", gender);
                    Utils.putSharedPrefString("countryCode", country);
                    // Auto-login is enabled only for an account whose status is USE and which is
                    // not paused. A paused or denied account is stored with auto-login off.
                    Utils.putSharedPrefBoolean("AutoLogin", info.getUserStatus().equals(ArgoConstants.USER_STATUS_USE) && !accountPause);

                    ArgoConstants.setMyCallNumber(userCallNumber);
                    // LOGIN_TYPE is set before any dialog or listener call, so later steps such as
                    // uploadProfileImg persist the right type.
                    ArgoConstants.LOGIN_TYPE = type;
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), type);

                    // There are three outcomes. A USE account that is paused gets the pause
                    // dialog, and a USE account that is not paused gets onUserCheck(false). Any
                    // other status gets the deny dialog.
                    if (info.getUserStatus().equals(ArgoConstants.USER_STATUS_USE)) {
                        if (accountPause) {
                            // Dialog work is posted to mHandler, which runs on the main looper, so
                            // it is built on the UI thread whatever thread delivered the reply.
                            mHandler.post(() -> {
                                if (mListener != null) {
                                    mListener.dismissLoading();
                                }
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setCancelable(false);
                                // The dialog cannot be cancelled, and its only button finishes
                                // every activity in the task, so a paused user cannot continue
                                // into the app.
                                dialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, i) -> getActivity().finishAffinity());
                                String reportCodeText = " ";
                                if (reportCode != null) {
                                    // Two report codes have their own text, and any other non-null
                                    // code shows the verbal-abuse text. A null code leaves the
                                    // reason as a single space.
                                    switch (reportCode) {
                                        case "IMPROPER_PHOTO":
                                            reportCodeText = getString(R.string.LN_MSG_IMPROPER_PHOTO);
                                            break;
                                        case "IMPROPER_VIDEO":
                                            reportCodeText = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                            break;
                                        default:
                                            reportCodeText = getString(R.string.LN_MSG_VERBAL_ABUSE);
                                            break;
                                    }
                                }

                                try {
                                    // The stop time arrives without a zone. Appending "+0000"
                                    // makes the parser read it as GMT, and the second formatter
                                    // prints it in the user's zone: 09:00:00 GMT shows as 18:00:00
                                    // for a +9 hour zone.
                                    String dateString = info.getAccountPauseStopDateGMT();
                                    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date to = transFormat.parse(dateString + "+0000");

                                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // TimeZone.getTimeZone falls back to GMT for an unrecognised
                                    // id, so a bad timezone shows the GMT time rather than
                                    // failing.
                                    TimeZone userTimeZone = TimeZone.getTimeZone(info.getTimezone());
                                    sdf.setTimeZone(userTimeZone);
                                    dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + sdf.format(to) + " )\n\n : " + reportCodeText);
                                } catch (Exception e) {
                                    // If parsing fails, the raw server string is shown unconverted
                                    // in the same message layout.
                                    dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + info.getAccountPauseStopDateGMT() + " )\n\n : " + reportCodeText);
                                }
                                AlertDialog alertDialog = dialog.create();
                                alertDialog.show();
                            });
                        } else {
                            if (mListener != null) {
                                mListener.onUserCheck(false);
                            }
                        }
                    } else {
                        // Any status other than USE, such as leave or suspend, goes to
                        // showLoginDenyDialog on the main thread.
                        mHandler.post(() -> {
                            showLoginDenyDialog(info);
                        });
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A detached fragment cannot show toasts or dialogs, so failures after detach are
                // ignored.
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                CustomLog.d("ARGO", "Failure statusCode : " + statusCode);
                // On a 404 the code goes on to register the account through userExternalLogin,
                // after making sure the email, gender and birthday are usable.
                if (statusCode == 404) {
                    try {
                        if (infoResponse.isNull("email") && !infoResponse.isNull("id")) {
                            String email = "";
                            if (type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                                email = infoResponse.getString("id") + "@facebook.com";
                            } else if (type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                                email = infoResponse.getString("id") + "@google.com";
                            } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK)) {
                                email = infoResponse.getString("id") + "@kakao.com";
                            }
                            infoResponse.put("email", email);
                        }

                        String gender = null;
                        String birthday = null;
                        // On Android's JSONObject, put with a null value removes the key, so
                        // isNull stays true and userExternalLogin applies its defaults.
                        if (infoResponse.isNull("gender")) {
                            infoResponse.put("gender", null);
                        } else {
                            gender = infoResponse.getString("gender");
                        }

                        if (infoResponse.isNull("birthday")) {
                            infoResponse.put("birthday", null);
                        } else {
                            birthday = infoResponse.getString("birthday");
                        }

                        boolean validGender = true;
                        boolean validBirthday = true;
                        // Only the exact lowercase strings "male" and "female" count as a known
                        // gender. Anything else, including other casing, asks the user.
                        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
                            validGender = false;
                        }
                        if (birthday == null) {
                            validBirthday = false;
                        }

                        // With both values usable, the JSON goes straight to the Handler.
                        // Otherwise InputGenderDialog is told which of the two are already known
                        // and collects the rest.
                        if (validGender && validBirthday) {
                            Message msg = new Message();
                            if (type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                                msg.what = USER_EXTERNAL_LOGIN_FACEBOOK;
                            } else if (type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                                msg.what = USER_EXTERNAL_LOGIN_GOOGLE;
                            } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK)) {
                                msg.what = USER_EXTERNAL_LOGIN_KAKAOTALK;
                            }
                            msg.obj = infoResponse;
                            mHandler.sendMessage(msg);
                        } else {
                            InputGenderDialog genderDialog = new InputGenderDialog(getActivity(), validGender, validBirthday);
                            genderDialog.setListener((genderStr, birthYearStr) -> {
                                try {
                                    // A null answer from the dialog leaves that field as it was,
                                    // so userExternalLogin falls back to its defaults.
                                    if (genderStr != null) {
                                        infoResponse.put("gender", genderStr);
                                    }
                                    if (birthYearStr != null) {
                                        infoResponse.put("birthday", birthYearStr);
                                    }
                                    // Posting through mHandler runs userExternalLogin on the main
                                    // thread and only while the fragment is attached.
                                    Message msg = new Message();
                                    if (type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                                        msg.what = USER_EXTERNAL_LOGIN_FACEBOOK;
                                    } else if (type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                                        msg.what = USER_EXTERNAL_LOGIN_GOOGLE;
                                    } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK)) {
                                        msg.what = USER_EXTERNAL_LOGIN_KAKAOTALK;
                                    }
                                    msg.obj = infoResponse;
                                    mHandler.sendMessage(msg);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            genderDialog.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
                // Loading is dismissed after every failure, including the 404 path.
                // userExternalLogin shows it again when registration begins.
                if (mListener != null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    /**
     * Dismisses loading, then shows a dialog that cannot be cancelled and that closes the app task
     * on confirm. A status that is neither leave nor suspend gets the dialog with no message.
     */
    private void showLoginDenyDialog(UserInfo info) {
        if (mListener != null) {
            mListener.dismissLoading();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        dialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, i) -> getActivity().finishAffinity());
        try {
            if (info.getUserStatus().equals(ArgoConstants.USER_STATUS_LEAVE)) {
                dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_LEAVE_USER));
            } else if (info.getUserStatus().equals(ArgoConstants.USER_STATUS_SUSPEND)) {
                dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    // 성별값 가져오기
    private String getGender() {
        // Only the male radio button maps to GENDER_MALE. Any other selection, including none,
        // returns GENDER_FEMALE.
        RadioGroup radioG = mView.findViewById(R.id.join_gender_view);
        if (radioG.getCheckedRadioButtonId() == R.id.radio_gender_male)
            return ArgoConstants.GENDER_MALE;
        else
            return ArgoConstants.GENDER_FEMALE;
    }

    /**
     *
     * NETWORK TASK
     *
     * */

    // 유저 체크
    private void userCheck(final String email, final String password) {
        // Email login. Loading is shown before the request, and every failure path below dismisses
        // it.
        if (mListener != null) {
            mListener.showLoading();
        }
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.put("appType", ArgoConstants.APP_TYPE);
        // The device id from DeviceInfo is sent with every server call in this class that
        // identifies a user.
        params.add("imei", DeviceInfo.getInstance().getImei());
        ApiHelper.getInstance().userCheck(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + resultStr);
                try {
                    UserInfo info = Utils.parseJsonData(resultStr, UserInfo.class);
                    String userCallNumber = info.getUserCallNumber();

                    int flag = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
                    if (flag == -25535) {
                        DBHelper.getInstance().insertUser(info);
                    } else if (flag == 25535) {
                        DBHelper.getInstance().updateUser(userCallNumber, info);
                    }
                    JSONObject json = new JSONObject(resultStr);
                    // The email stored as loginEmail comes from the server reply, not from the
                    // text field, so later comparisons use the server's form.
                    String localEmail = json.getString("email");
                    boolean accountPause = json.getBoolean("accountPause");

                    if (!json.isNull("reportCode")) {
                        reportCode = json.getString("reportCode");
                    }

                    String gender = info.getGenderCode();
                    String birthYear = info.getBirthYear();
                    String country = info.getCountryCode();

                    Utils.putSharedPrefString("loginEmail", localEmail);
                    Utils.putSharedPrefString("myUserCallNumber", userCallNumber);
                    Utils.putSharedPrefString("birthYear", birthYear);
                    Utils.putSharedPrefString("genderCode", gender);
                    Utils.putSharedPrefString("countryCode", country);
                    Utils.putSharedPrefBoolean("AutoLogin", info.getUserStatus().equals(ArgoConstants.USER_STATUS_USE) && !accountPause);

                    ArgoConstants.setMyCallNumber(userCallNumber);
                    // Records a normal email login as the persisted login type, which an
                    // auto-login elsewhere may read.
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE_NORMAL);

                    if (info.getUserStatus().equals(ArgoConstants.USER_STATUS_USE)) {
                        if (accountPause) {
                            mHandler.post(() -> {
                                if (mListener != null) {
                                    mListener.dismissLoading();
                                }
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setCancelable(false);
                                dialog.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, which) -> getActivity().finishAffinity());
                                String reportCodeText = " ";
                                if (reportCode != null) {
                                    switch (reportCode) {
                                        case "IMPROPER_PHOTO":
                                            reportCodeText = getString(R.string.LN_MSG_IMPROPER_PHOTO);
                                            break;
                                        case "IMPROPER_VIDEO":
                                            reportCodeText = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                                            break;
                                        default:
                                            reportCodeText = getString(R.string.LN_MSG_VERBAL_ABUSE);
                                            break;
                                    }
                                }

                                try {
                                    String dateString = info.getAccountPauseStopDateGMT();
                                    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date to = transFormat.parse(dateString + "+0000");

                                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    TimeZone userTimeZone = TimeZone.getTimeZone(info.getTimezone());
                                    sdf.setTimeZone(userTimeZone);
                                    dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + sdf.format(to) + " )\n\n : " + reportCodeText);
                                } catch (Exception e) {
                                    dialog.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + info.getAccountPauseStopDateGMT() + " )\n\n : " + reportCodeText);
                                }

                                AlertDialog alertDialog = dialog.create();
                                alertDialog.show();
                            });
                        } else {
                            if (mListener != null) {
                                mListener.onUserCheck(false);
                            }
                        }
                    } else {
                        mHandler.post(() -> {
                            showLoginDenyDialog(info);
                        });
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                // A 404 shows the same message that local validation shows for bad input.
                if (statusCode == 404) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
                if (mListener != null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    // 유저 회원가입
    private void userRegist(final String email, final String password, String birthYear, String genderCode) {
        // Email sign-up, sending the birth year, gender code, device language, network country
        // code and device timezone id.
        if (mListener != null) {
            mListener.showLoading();
        }
        // The comparison ignores case; a female selection is sent as GENDER_UNKNOWN, and a male
        // one is sent unchanged.
        if (ArgoConstants.GENDER_FEMALE.equalsIgnoreCase(genderCode))
            genderCode = ArgoConstants.GENDER_UNKNOWN;
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        params.add("birthYear", birthYear);
        params.add("genderCode", genderCode);
        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);

        // countryCode는 단말 기준으로 국가 코드를 넘겨 준다.
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);

        // timezone는 단말의 timezone 값을 넘겨 준다.
        params.add("timezone", TimeZone.getDefault().getID());

        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei", DeviceInfo.getInstance().getImei());
        ApiHelper.getInstance().userRegist(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultStr = new String(responseBody);
                CustomLog.d("ARGO", "CALL : " + resultStr);
                try {
                    JSONObject json = new JSONObject(resultStr);
                    // A new account is inserted directly into the database without the isInserted
                    // check used by the login paths.
                    UserInfo info = Utils.parseJsonData(json, UserInfo.class);
                    DBHelper.getInstance().insertUser(info);

                    myUserCallNumber = info.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);
                    Utils.putSharedPrefString("loginEmail", json.getString("email"));
                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);

                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE_NORMAL);
                    // Registration always enables auto-login and reports onUserCheck(true).
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                    if (mListener != null) {
                        mListener.onUserCheck(true);
                    }
                } catch (Exception e) {
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                // Failure toasts are posted to the main thread, unlike the login failure handlers,
                // which toast directly.
                mHandler.post(() -> {
                    if (statusCode == 400) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_EMAIL_CORRECT));
                    } else if (statusCode == 403) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                    } else if (statusCode == 409) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                    } else if (statusCode == 500) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                    }
                    if (mListener != null) {
                        mListener.dismissLoading();
                    }
                });

            }
        });
    }

    /**
     * Registers or logs in a provider account from the JSON prepared by checkExternalUser. Any
     * code other than the Facebook and Google ones is treated as Kakao.
     */
    private void userExternalLogin(JSONObject json, int externalType) {
        String type;
        if (externalType == USER_EXTERNAL_LOGIN_FACEBOOK) {
            type = ArgoConstants.LOGIN_TYPE_FACEBOOK;
        } else if (externalType == USER_EXTERNAL_LOGIN_GOOGLE) {
            type = ArgoConstants.LOGIN_TYPE_GOOGLE;
        } else {
            type = ArgoConstants.LOGIN_TYPE_KAKAOTALK;
        }

        if (mListener != null) {
            mListener.showLoading();
        }
        String userId = null;
        String profileUrl = null;
        String userName = null;
        String email = null;
        String birthYear = null;
        String genderCode = null;
        String registerType = null;

        try {
            CustomLog.d("ARGO", "userExternalLogin : " + json.toString());
            if (type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                // 페이스북 계정
                registerType = ArgoConstants.FACEBOOK;
            } else if (type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                registerType = ArgoConstants.GOOGLE;
            } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK)) {
                registerType = ArgoConstants.KAKAOTALK;
            }
            // "id" and "first_name" are required; a missing key throws, and the catch shows a
            // toast, dismisses loading and sends nothing.
            userId = json.getString("id");
            userName = json.getString("first_name");

            // A missing email only shows a toast; the request still goes ahead with a null email.
            if (!json.isNull("email")) {
                email = json.getString("email");
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            }

            // A missing birthday becomes a fixed fallback year. A value with slashes, such as
            // "MM/DD/YYYY", keeps only the text after the last slash, and a plain year passes
            // through unchanged.
            if(json.isNull("birthday")){
                birthYear = "1997";
            }else{
                birthYear = json.getString("birthday");
                if (birthYear.contains("/")) {
                    birthYear = birthYear.substring(birthYear.lastIndexOf("/") + 1);
                }
            }

            // Gender is lowercased first. "male" maps to GENDER_MALE, "female" or "unknown" map to
            // GENDER_UNKNOWN, and anything else or a missing value becomes "N".
            if (json.isNull("gender")) {
                genderCode = "N";
            } else {
                genderCode = json.getString("gender").toLowerCase();
                if (genderCode.equals("male")) {
                    genderCode = ArgoConstants.GENDER_MALE;
                } else if (genderCode.equals("female") || genderCode.equals("unknown")) {
                    genderCode = ArgoConstants.GENDER_UNKNOWN;
                } else {
                    genderCode = "N";
                }
            }

            // Only the Kakao JSON carries profileUrl, so Facebook and Google leave it null here.
            if (json.has("profileUrl")) {
                profileUrl = json.getString("profileUrl");
            }
        } catch (Exception e) {
            mHandler.post(() -> {
                Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));

                if (mListener != null) {
                    mListener.dismissLoading();
                }
            });
            e.printStackTrace();
            return;
        }

        // The same wipe rule as the email paths, applied to the provider email. A null email
        // differs from any stored email and triggers the wipe.
        if (mPreviousEmail != null && !mPreviousEmail.equals(email)) {
            DBHelper.getInstance().dropAllTable();
            Utils.deletePrefData();
        }

        RequestParams params = new RequestParams();
        params.add("userId", userId);
        params.add("userName", userName);
        params.add("email", email);
        params.add("birthYear", birthYear);
        params.add("genderCode", genderCode);

        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);

        // countryCode는 단말 기준으로 국가 코드를 넘겨 준다.
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);

        // timezone는 단말의 timezone 값을 넘겨 준다.
        params.add("timezone", TimeZone.getDefault().getID());

        // registerType comes from the login type and is sent alongside OS, device, push token and
        // app-version details.
        params.add("registerType", registerType);
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei", DeviceInfo.getInstance().getImei());
        params.add("osType", ArgoConstants.OS_TYPE);
        params.add("osVersion", ArgoConstants.OS_VERSION + "");
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", FirebaseInstanceId.getInstance().getToken());
        params.add("deviceImei", DeviceInfo.getInstance().getImei());
        params.add("appVersion", ArgoConstants.APP_VERSION);
        CustomLog.d("ARGO userExternalLogin", params.toString());

        // The anonymous callback below can only capture effectively final locals, hence the copy.
        String finalProfileUrl = profileUrl;
        ApiHelper.getInstance().userExternalRegist(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    CustomLog.d("ARGO", "userExternalLogin Success : " + responseBody.toString());
                    String resultStr = new String(responseBody);
                    JSONObject json = new JSONObject(resultStr);
                    UserInfo info = Utils.parseJsonData(json, UserInfo.class);
                    // myUserCallNumber must be set before downloadFacebookProfile starts, because
                    // its background task reads it.
                    myUserCallNumber = info.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);
                    ArgoConstants.LOGIN_TYPE = type;
                    DBHelper.getInstance().insertUser(info);
                    String loginEmail = json.getString("email");
                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);
                    Utils.putSharedPrefString("loginEmail", loginEmail);

                    // There are three finishes. Facebook with a current Profile downloads the
                    // sized profile picture, and Kakao or Google with a non-empty URL download
                    // that URL. Every other case saves the login type and auto-login and calls
                    // onUserCheck(true) at once. Facebook without a Profile falls to the last
                    // branch.
                    Profile profile = Profile.getCurrentProfile();
                    if (profile != null && type.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK)) {
                        String fProfileUrl = profile.getProfilePictureUri(ArgoConstants.PROFILE_MAX_WIDTH, ArgoConstants.PROFILE_MAX_HEIGHT).toString();
                        downloadFacebookProfile(fProfileUrl);
                    } else if (type.equals(ArgoConstants.LOGIN_TYPE_KAKAOTALK) || type.equals(ArgoConstants.LOGIN_TYPE_GOOGLE)) {
                        if (finalProfileUrl != null && !finalProfileUrl.isEmpty()) {
                            downloadFacebookProfile(finalProfileUrl);
                        } else {
                            if (mListener != null) {
                                mListener.dismissLoading();
                            }
                            ArgoConstants.LOGIN_TYPE = type;
                            Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), type);
                            Utils.putSharedPrefBoolean("AutoLogin", true);
                            if (mListener != null) {
                                mListener.onUserCheck(true);
                            }
                        }
                    } else {
                        if (mListener != null) {
                            mListener.dismissLoading();
                        }
                        ArgoConstants.LOGIN_TYPE = type;
                        Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), type);
                        Utils.putSharedPrefBoolean("AutoLogin", true);
                        if (mListener != null) {
                            mListener.onUserCheck(true);
                        }
                    }
                } catch (Exception e) {
                    // A detached fragment has no context for the toast, so errors after detach are
                    // dropped.
                    if(getActivity() == null || !isAdded()){
                        return;
                    }
                    CustomLog.d("ARGO", "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                CustomLog.d("ARGO", "userExternalLogin Failure : " + statusCode);
                // The status codes match those of userRegist's failure handler, except that 400
                // shows the invalid-info message instead of the email message.
                if (statusCode == 400) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 409) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
                if (mListener != null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. An empty email toasts, an empty password
     * fails silently, and a password shorter than 4 or longer than 12 characters toasts. Birth
     * year and gender are checked only when signup is true. Example: "abc" fails the length check
     * and "abcd" passes.
     */
    private boolean checkRegistValue(boolean signup, String email, String password, String birthYear, String gender) {
        if (email == null || email.trim().equals("")) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_INPUT_EMAIL), Toast.LENGTH_SHORT).show();
            return false;
        } else if (password == null || password.equals("")) {
            return false;
        } else if (!(password.length() <= 12 && password.length() >= 4)) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_PASSWORD_DEGIT), Toast.LENGTH_SHORT).show();
            return false;
        } else if (signup && (birthYear == null || birthYear.trim().equals(""))) {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_BIRTH_NO_YEAR), Toast.LENGTH_SHORT).show();
            return false;
        } else if (signup && (gender == null || gender.trim().equals(""))) {
            return false;
        }
        return true;
    }

    //해당 이메일로 비밀번호 찾기 전송
    private void userForgotPassword(String email) {
        // Sends a password-reset request for the email. Success does nothing because the dialog
        // already told the user; failures toast by status code.
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.put("appType", ArgoConstants.APP_TYPE);
        ApiHelper.getInstance().userForgotPassword(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                if (statusCode == 404) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                } else if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }
        });
    }

    /**
     * Fetches an image on a background thread and stores the bytes under myUserCallNumber. It then
     * hands them to mHandler, which uploads them. It is used for Kakao and Google picture URLs as
     * well as Facebook.
     */
    private void downloadFacebookProfile(final String link) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    InputStream is = new URL(link).openStream();
                    byte[] facebookProfile = Utils.inputStreamToByteArray(is);
                    // Null bytes skip the database write, but the message is still sent, and the
                    // handler then finishes the login without an upload.
                    if (facebookProfile != null) {
                        DBHelper.getInstance().insertProfileImg(myUserCallNumber, facebookProfile);
                    }
                    Message msg = new Message();
                    msg.what = FACEBOOK_PROFILE_DOWNLOADED;
                    msg.obj = facebookProfile;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.dismissLoading();
                    }
                    // Without a picture the login still completes.
                    mHandler.sendEmptyMessage(FACEBOOK_PROFILE_DOWNLOADED);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    // 프로필 사진 업로드
    private void uploadProfileImg(byte[] byteArray) {
        // 외부에서 다운로드 받은 프로필 이미지를 업로드
        File directoryPath = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
        // Writes the downloaded bytes to a fixed temporary file and uploads it as a JPEG multipart
        // field. Both the success and failure callbacks delete the file and call
        // onUserCheck(true), so a failed upload still completes the login.
        if (!directoryPath.exists()) {
            directoryPath.mkdirs();
        }

        final File fileForUpload = new File(new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH), "tempFile");
        // The fixed name "tempFile" is reused on each call, so a leftover file from an earlier run
        // is removed first.
        if (fileForUpload.exists()) {
            fileForUpload.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(fileForUpload);
            fos.write(byteArray);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileForUpload));
            bos.write(byteArray);
            bos.flush();
            bos.close();

            long fileSize = fileForUpload.length();
            CustomLog.e("ARGO", "file size : " + fileSize + " , " + fileSize / 1024 + " KB");
            params.put("profileImage", fileForUpload, "image/jpeg");
            // With the JSON streamer off, the request goes out as a regular multipart form, which
            // a file field needs.
            params.setUseJsonStreamer(false);
        } catch (Exception e) {
            // If the file cannot be prepared, the method returns before saving preferences or
            // calling the listener.
            return;
        }

        try {
            if (getContext() != null) {
                // Login type and auto-login are saved before the upload starts, so they persist
                // whatever the upload result.
                Utils.putSharedPrefString(getContext().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE);
                Utils.putSharedPrefBoolean("AutoLogin", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiHelper.getInstance().uploadProfileImg(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.e("ARGO", "facebook uploadProfileImg onSuccess");
                try {
                    if (mListener != null) {
                        mListener.dismissLoading();
                    }

                    fileForUpload.delete();
                    if (mListener != null) {
                        mListener.onUserCheck(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isAdded()) {
                        Utils.showSimpleToast(getActivity(), R.string.LN_RETRY);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, errorResponse, e);
                CustomLog.e("ARGO", "facebook uploadProfileImg onFailure");
                if (mListener != null) {
                    mListener.dismissLoading();
                }
                fileForUpload.delete();
                if (mListener != null) {
                    mListener.onUserCheck(true);
                }
            }
        });
    }

    //이메일 형식 체크
    private boolean checkEmailForm(String email) {
        if (email == null) return false;
        String regex = "^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    //////////////////////////////////////////////////////////////////////
    /*                      Handler 관련                                */
    //////////////////////////////////////////////////////////////////////
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper. Network callbacks and the download task send messages here to
        // reach the UI thread. Messages arriving after the fragment detaches are dropped by the
        // isAdded check.
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case FACEBOOK_PROFILE_DOWNLOADED: {
                    // A null payload comes from a failed or empty download and finishes the login
                    // without uploading a picture.
                    byte[] facebookProfile = (byte[]) msg.obj;
                    if (facebookProfile != null) {
                        uploadProfileImg(facebookProfile);
                    } else {
                        Utils.putSharedPrefString(getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE);
                        Utils.putSharedPrefBoolean("AutoLogin", true);
                        if (mListener != null) {
                            mListener.onUserCheck(true);
                        }
                    }
                    break;
                }
                // All three external-login messages carry the prepared JSON and differ only in the
                // code passed on to userExternalLogin.
                case USER_EXTERNAL_LOGIN_FACEBOOK: {
                    JSONObject infoResponse = (JSONObject) msg.obj;
                    userExternalLogin(infoResponse, USER_EXTERNAL_LOGIN_FACEBOOK);
                    break;
                }
                case USER_EXTERNAL_LOGIN_GOOGLE: {
                    JSONObject infoResponse = (JSONObject) msg.obj;
                    userExternalLogin(infoResponse, USER_EXTERNAL_LOGIN_GOOGLE);
                    break;
                }
                case USER_EXTERNAL_LOGIN_KAKAOTALK: {
                    JSONObject infoResponse = (JSONObject) msg.obj;
                    userExternalLogin(infoResponse, USER_EXTERNAL_LOGIN_KAKAOTALK);
                    break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending message and posted runnable, so no queued login step runs against
        // a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     *
     * Custom Listener
     *
     * */

    public interface LoginFragmentEventListener {
        /**
         * Receives true after a registration path (email sign-up or external login) and false
         * after an existing email or provider account passes the check.
         */
        void onUserCheck(boolean mode);

        void showLoading();

        void dismissLoading();
    }

    /**
     * Replaces any earlier listener; only one can be registered at a time.
     */
    public void addLoginFragmentEventListener(LoginFragmentEventListener listener) {
        this.mListener = listener;
    }

    private void hideKeyboard() {
        // Uses the email field's window token, which belongs to the same window as the password
        // field, so the keyboard closes whichever field is focused.
        imm.hideSoftInputFromWindow(mEmailInputView.getWindowToken(), 0);
    }

    // 구글 로그인 CallBack
    private void handelGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException on a cancelled or failed sign-in. Every exception here is
        // only printed, so no toast or server call follows.
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account == null) {
                return;
            }
            String id = account.getId();
            String email = account.getEmail();
            String name = account.getDisplayName();

            // Only id, email and first_name are available, so checkExternalUser will route a new
            // Google user through the gender and birthday dialog.
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("email", email);
            json.put("first_name", name);

            checkExternalUser(json, ArgoConstants.LOGIN_TYPE_GOOGLE);

            // 로그 아웃
            mGoogleSignInClient.signOut().addOnCompleteListener(getActivity(), task -> {
                CustomLog.d("ARGO", "mGoogleSignInClient signOut()");
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 카카오톡 CallBack
    private class SessionCallback implements ISessionCallback {

        /**
         * Opening the Kakao session leads straight to the profile request; everything after that
         * runs in KakaorequestMe.
         */
        @Override
        public void onSessionOpened() {
            Log.d("ARGO", "Session Opened === ");
            KakaorequestMe();
        }

        @Override
        public void onSessionOpenFailed(KakaoException e) {
            // The failure exception may be null; only a non-null one is logged.
            if(e != null){
                Log.d("ARGO","Session CallBack Error > "+e.getMessage());
            }
        }
    }

    /*----------------------- Debug ------------ */
    private void getAppKeyHash() {
        // Computes a SHA digest of each signing certificate and logs it Base64-encoded. Any
        // failure is only logged and does not affect login.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), 0));
                Log.d("ARGO", "getAppKeyHash > Hash key:" + keyHash);
            }
        } catch (Exception e) {
            Log.e("ARGO", "getAppKeyHash > name not found : " + e.toString());
        }
    }
}
