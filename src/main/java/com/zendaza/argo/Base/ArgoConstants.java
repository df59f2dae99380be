package com.zendaza.argo.Base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.CustomLog;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds process-wide mutable state as public statics next to fixed constants. An instance exists
 * only so its constructor can apply the flavor and server selection to those statics.
 */
public class ArgoConstants {

    /**
     * Flavor
     */
    public final static String FLAVOR_ARGO         = "argo";
    public final static String FLAVOR_Yaja         = "yaja";
    public final static String FLAVOR_Onion        = "onion";
    public final static String FLAVOR_Peach        = "peach";
    public final static String FLAVOR_AZAview      = "azaview";
    public final static String FLAVOR_Guroja       = "guroja";
    public static boolean isARGO;
    public static boolean isYaja;
    public static boolean isOnion;
    /**
     * This is the only flavor flag that starts true, and initFlavor tests the flags in declaration
     * order. Peach settings therefore apply unless isARGO, isYaja or isOnion is set true first.
     * Setting isAZAview or isGuroja alone has no effect while this stays true.
     */
    public static boolean isPeach        = true;
    public static boolean isAZAview;
    public static boolean isGuroja;

    public static String TAG = "ARGO";
    public static String APP_TYPE = "ARGO"; // ARGO, Yaja, Orange, Peach, AZAview, Guroja

    //--------상용 서버------------------------------------------
    public static String OPENFIRE_URL                       = "chat.primary-app.example";
    public static String OPENFIRE_PORT                      = "5222";
	public static String FILESERVER_URL_OLD                 = "http://203.0.113.13";
    public static String FILESERVER_PORT_OLD                = "9090";
    public static String FILESERVER_URL                     = "https://chat.primary-app.example";
    public static String FILESERVER_PORT                    = "8443";
    public static String OAUTH_API_URL                      = "https://api.primary-app.example:443/oauth/token";
    public static String API_SERVER_URL                     = "https://api.primary-app.example:443/api/";
    public static String VF_SERVER_URL                      = "";

    public static String CHAT_PASSWORD;
    public static String LANGUAGE_CODE;
    public static String PRIVACY_POLICY_URL                 = "https://www.primary-app.example/home/privacyPolicy";
    public static String TERMS_SERVICE_URL                  = "https://www.primary-app.example/home/termsOfService";
    public static String NETWORK_COUNTRY_CODE;
    public static String CONTENT_DOWNLOAD_PATH;
    public static String CONTENT_VIDEO_PATH;
    public static String CONTENT_SHARE_PATH;
    public static String DOWNLOAD_IMAGE_STORAGE_PATH;
    public static String DOWNLOAD_ITEM_STORAGE_PATH;
    public static String ACCESS_TOKEN;
    public static String LOGIN_TYPE;
    public static String MY_CALL_NUMBER;
    public static String MY_TEAM_CALL_NUMBER;
    public static UserInfo MY_USER_INFO                     = null;
    public static String USER_DB_NAME                       = "UserList.db";

    /**
     * initServer is public, so assigning SERVER_TYPE and calling initServer again switches every
     * server field at once without redoing the flavor setup.
     */
    public static ServerType SERVER_TYPE                    = ServerType.상용;

    public static FirebaseAnalytics mFirebaseAnalytics;
    public static FirebaseCrashlytics mFirebaseCrashlytics;

    public enum ServerType {
        상용, QC, 메가미트, 개발, 이중화테스트
    }

    public ArgoConstants() {
        CustomLog.d(TAG, "ARLAUNCH ArgoConstants onCreate ======================================");
        // Both init steps write only static fields, so the flavor flags and SERVER_TYPE must be
        // set before this constructor runs. Every new instance rewrites the same statics. The log
        // line above still prints the earlier TAG because initFlavor has not run yet.
        initFlavor();
        initServer();
    }

    private void initFlavor() {
        if (isARGO) {
            APP_TYPE = "ARGO";
            TAG = "ARGO";
            USER_DB_NAME = "UserList.db";
            PRIVACY_POLICY_URL = "https://www.primary-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "https://www.primary-app.example/home/termsOfService";
        } else if (isYaja) {
            APP_TYPE = "Yaja";
            TAG = "Yaja";
            USER_DB_NAME = "YajaUserList.db";
            PRIVACY_POLICY_URL = "http://www.second-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.second-app.example/home/termsOfService";
        } else if (isOnion) {
            // The Onion flavor sets APP_TYPE and TAG to "Orange", not to the FLAVOR_Onion string
            // "onion".
            APP_TYPE = "Orange";
            TAG = "Orange";
            USER_DB_NAME = "OrangeUserList.db";
            PRIVACY_POLICY_URL = "http://www.second-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.second-app.example/home/termsOfService";
        } else if (isPeach) {
            APP_TYPE = "Peach";
            TAG = "Peach";
            USER_DB_NAME = "PeachUserList.db";
            PRIVACY_POLICY_URL = "http://www.second-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.second-app.example/home/termsOfService";
        } else if (isAZAview) {
            APP_TYPE = "AZAview";
            TAG = "AZAview";
            USER_DB_NAME = "AZAviewUserList.db";
            PRIVACY_POLICY_URL = "http://www.third-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.third-app.example/home/termsOfService";
        } else if (isGuroja) {
            APP_TYPE = "Guroja";
            TAG = "Guroja";
            USER_DB_NAME = "GurojaUserList.db";
            PRIVACY_POLICY_URL = "http://www.fourth-app.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.fourth-app.example/home/termsOfService";
        }
    }

    public void initServer() {

        // There is no default branch. A ServerType constant added without a case leaves every
        // server field at whatever it held before. A null SERVER_TYPE makes this switch throw
        // NullPointerException.
        switch (SERVER_TYPE) {
            case 상용:
                OPENFIRE_URL                = "chat.primary-app.example";
                OPENFIRE_PORT               = "5222";

                FILESERVER_URL_OLD          = "http://203.0.113.13";
                FILESERVER_PORT_OLD         = "9090";
                FILESERVER_URL              = "https://chat.primary-app.example";
                FILESERVER_PORT             = "8443";

                OAUTH_API_URL               = "https://api.primary-app.example:443/oauth/token";
                API_SERVER_URL              = "https://api.primary-app.example:443/api/";
                break;

            case 이중화테스트:
                OPENFIRE_URL                = "chat33.primary-app.example";
                OPENFIRE_PORT               = "5222";

                FILESERVER_URL_OLD          = "http://203.0.113.13";
                FILESERVER_PORT_OLD         = "9090";
                FILESERVER_URL              = "https://chat33.primary-app.example";
                FILESERVER_PORT             = "8443";

                OAUTH_API_URL               = "https://api.primary-app.example:443/oauth/token";
                API_SERVER_URL              = "https://api.primary-app.example:443/api/";
                break;

            case QC:
                OPENFIRE_URL                = "172.16.31.109";
                OPENFIRE_PORT               = "5222";
                FILESERVER_URL_OLD          = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD         = "9090";
                FILESERVER_URL              = "http://" + OPENFIRE_URL;
                FILESERVER_PORT             = "8081"; // http

                OAUTH_API_URL               = "http://172.16.31.109:80/oauth/token";
                API_SERVER_URL              = "http://172.16.31.109:80/api/";
                break;

            case 메가미트:
                OPENFIRE_URL                = "203.0.113.138";
                OPENFIRE_PORT               = "5222";
                FILESERVER_URL_OLD          = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD         = "9090";
                FILESERVER_URL              = "http://" + OPENFIRE_URL;
                FILESERVER_PORT             = "8082"; // http

                OAUTH_API_URL               = "https://api.partner-service.example/oauth/token";
                API_SERVER_URL              = "https://api.partner-service.example/api/";

                break;

            case 개발:
                OPENFIRE_URL                = "172.16.31.173";
                OPENFIRE_PORT               = "5222";
                FILESERVER_URL_OLD          = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD         = "9090";
                FILESERVER_URL              = "http://" + OPENFIRE_URL;
                FILESERVER_PORT             = "8081"; // http

                OAUTH_API_URL               = "http://172.16.31.173:18080/oauth/token";
                API_SERVER_URL              = "http://172.16.31.173:18080/api/";

                break;
        };
    }

    public static void setMyCallNumber(String callNumber)
    {
        // A null or empty number is ignored and the previous MY_CALL_NUMBER stays. Crashlytics
        // receives the number as its user id only if mFirebaseCrashlytics was assigned beforehand.
        // Assigning it later does not replay numbers set earlier.
        if (StringUtils.isNotEmpty(callNumber)) {
            ArgoConstants.MY_CALL_NUMBER = callNumber;
            if (mFirebaseCrashlytics != null)
                mFirebaseCrashlytics.setUserId(callNumber);
        }
    }

    public static void setMyUserInfo(UserInfo userInfo)
    {
        // Null is ignored, so this method can never clear MY_USER_INFO; clearing needs a direct
        // assignment.
        if (userInfo != null)
            ArgoConstants.MY_USER_INFO = userInfo;
    }

    /**
     * 내가 호스트인가 확인
     */
    public static boolean amIHost() {
        return isHost(MY_CALL_NUMBER);
    }

    /**
     * callNumber가 호스트인가 확인
     */
    public static boolean isHost(String callNumber) {
        if (callNumber == null || callNumber.isEmpty()) return false;
        // Only the first character is checked, in either case. "Z1234" and "z1234" are hosts,
        // "1234Z" is not. Null or empty gives false, so amIHost stays false until MY_CALL_NUMBER
        // is set.
        return callNumber.startsWith("Z") || callNumber.startsWith("z");
    }

    /**
     * callNumber가 아르고팀인가 확인
     */
    public static boolean isArgoTeam(String callNumber) {
        if (callNumber == null || callNumber.isEmpty()) return false;
        // This follows the same rule as isHost but with 'Y'. A number cannot start with both
        // letters, so a host is never also counted as team.
        return callNumber.startsWith("Y") || callNumber.startsWith("y");
    }

    /**
     * 아르고 상태 관리자 가져옴
     */
    public static ArgoStateMgr getArgoStateMgr() {
        return ArgoStateMgr.getInstance();
    }

    /**
     * 다운로드, 공유, 비디오 캐시, 아이템 저장 경로 초기화
     */
    public static void initFilePath(Context context) {
        CustomLog.d(TAG, ">>>>>>> [initFilePath] Build.VERSION_CODES : " + Build.VERSION.SDK_INT);
        // From API 19 the app-specific external directory is reachable without a storage
        // permission. Below 19, the same layout is assembled by hand under the package name
        // com.colive.orange2.
        if (Build.VERSION.SDK_INT >= 19) {
            CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + File.separator;
        } else {
            CONTENT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "Android" + File.separator + "data" + File.separator + "com.colive.orange2" + File.separator
                    + "files" + File.separator + "Download" + File.separator;
        }
        // No separator is inserted here, but CONTENT_DOWNLOAD_PATH already ends with one. This
        // names a dot-prefixed entry inside the download folder, e.g. ".../Download/.share".
        CONTENT_SHARE_PATH = CONTENT_DOWNLOAD_PATH + ".share";
        CONTENT_VIDEO_PATH = context.getCacheDir().getAbsolutePath() + File.separator + "peach" + File.separator
                + "vcache" + File.separator;
        // This path, the item path below and the share path carry no trailing separator, while the
        // download and video paths do. Callers joining file names must account for which is which.
        DOWNLOAD_IMAGE_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "content";
        DOWNLOAD_ITEM_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "ArgoItem";
    }

    /**
     * 사용자 장치 화면 크기
     */
    public static int DEVICE_SCREEN_WIDTH       = 0;
    /**
     * Both stay 0 until assigned from outside; nothing in this class measures the screen.
     */
    public static int DEVICE_SCREEN_HEIGHT      = 0;

    /**
     * Starts on the front-facing camera until reassigned.
     */
    public static int CURRENT_CAMERA_FACING     = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /*******************************************************************************
     * 단말 기본 정보
     *******************************************************************************/
    public static final String OS_TYPE = "ANDROID";
    /**
     * These are read once when the class loads and do not change for the rest of the process.
     */
    public static final String DEVICE_MODEL = android.os.Build.PRODUCT;
    public static final int OS_VERSION = Build.VERSION.SDK_INT;
    public static final String APP_VERSION = "2.4.4aP";

    public static final String FILE_PROVIDER_NAME   = "com.colive.orange2.fileprovider";

    /**
     * Starts with 'Y', so isArgoTeam returns true for this default.
     */
    public static final String DEFAULT_TEAM_CALL_NUMBER = "YYYYYYYY";

    public static int PRIVATE_CHAT_STATUS  = -1;

    /**
     * 푸쉬 메시지 또는 방송 메시지를 분류하기 위해 보냄/받는 쪽 다 구분 필요!
     */
    public enum MessageType {
        MESSAGE_TYPE_SYSTEM,            // 시스템 알림
        MESSAGE_TYPE_CHAT,              // 채팅 메시지
        MESSAGE_TYPE_FILE,              // 파일(이미지, 비디오, 음성, 일반파일 등) 전송 메시지
        MESSAGE_TYPE_DIRECT,            // 방송 다이렉트콜 요청 메시지
        MESSAGE_TYPE_ADD_FRIEND,        // 친구 맺기 요청 및 결과 알림 메시지
        MESSAGE_TYPE_LIKE_IT,           // 좋아요 적용 및 개수 동기화 알림
        MESSAGE_TYPE_MARKETING,         // 마케팅 푸쉬 메시지
        MESSAGE_TYPE_PRIVATE_CHAT     // 비공개채팅 요청 및 결과 알림 메시지
    };

    /**
     * 시스템 메시지 객체의 SubType
     */
    public enum SystemMessageType {
        SYSTEM_TYPE_NOTICE,             // 일반 알림 메시지
        SYSTEM_TYPE_SUSPEND,            // 영구 부재 처리 요청 알림 메시지
        SYSTEM_TYPE_ACCOUNT_REFRESH,    // 계정 정보 동기화 요청 알림 메시지
        SYSTEM_TYPE_TOKEN_REFRESH       // 멤버십,토큰 정보 동기화 요청 알림 메시지
    };

    /**
     * 다이렉트콜 요청 객체의 SubType
     */
    public enum DirectCallSubType {
        MESSAGE_TYPE_DIRECT_REQUEST,     // 다이렉트콜 요청 시의 메시지
        MESSAGE_TYPE_DIRECT_REJECT,      // 다이렉트콜을 거절했을 경우의 메시지
        MESSAGE_TYPE_DIRECT_CANCEL,      // 다이렉트콜 요청을 취소했을 경우의 메시지
    };

    /**
     * 파일 메시지 객체의 SubType
     */
    public enum TransFileSubType {
        TRANS_TYPE_IMAGE,               // 전송 파일이 사진인 경우
        TRANS_TYPE_VIDEO,               // 전송 파일이 비디오인 경우
        TRANS_TYPE_AUDIO,               // 전송 파일이 음성인 경우
        TRANS_TYPE_FILE                 // 전송 파일이 일반 파일인 경우
    };

    /**
     * 앱 이벤트 타입
     */
    public enum AppEventType {
        RECOMMEND_VIDEO_LIST,
        RECOMMEND_VIDEO_PAY_DIRECT_CALL,
        FRIEND_PAY_DIRECT_CALL
    };

    /**
     * 좋아요 메시지 객체의 SubType
     */
    public enum LikeItSubType {
        ADDED                       // 좋아요가 등록됨
    };

    /**
     * 친구 요청 관련 메시지 객체의 SubType
     */
    public enum FriendRequestSubType {
        REQ,                        // 친구 요청 하는 경우의 메시지
        RES_ACCEPT,                 // 친구 요청에 대해 허용하는 경우의 메시지
        RES_IGNORE,                 // 친구 요청에 대해 무시하는 경우의 메시지
        RECV,                       // 친구 요청 메시지를 수신한 경우(그 결과를 수신자가 표시할 목적)
        ACCEPT,                     // 친구 요청이 수락되어 친구가 된 경우(그 결과를 요청자가 표시할 목적)
        IGNORE                      // 친구 요청이 거부된 경우(그 결과를 요청자가 표시할 목적)
    };

    /**
     * 비공개채팅 요청 관련 메시지 객체의 SubType
     */
    public enum PrivateChatRequestSubType {
        REQ,                        // 비공개채팅 요청 하는 경우의 메시지
        RES_ACCEPT,                 // 비공개채팅 요청에 대해 허용하는 경우의 메시지
        RES_IGNORE,                 // 비공개채팅 요청에 대해 무시하는 경우의 메시지
        RECV,                       // 비공개채팅 요청 메시지를 수신한 경우(그 결과를 수신자가 표시할 목적)
        ACCEPT,                     // 비공개채팅 요청이 수락되어 시작할 된 경우(그 결과를 요청자가 표시할 목적)
        IGNORE                      // 비공개채팅 요청이 거부된 경우(그 결과를 요청자가 표시할 목적)
    };

    /**
     * 호스트 친구관리 관련
     */
    public static final String FRIEND_STATUS_NONE = "NONE";
    public static final String FRIEND_STATUS_NORMAL = "NORMAL";
    public static final String FRIEND_STATUS_FAVORITES = "FAVORITES";
    public static final String FRIEND_STATUS_HIDE = "HIDE";
    public static final String FRIEND_STATUS_CUTOUT = "CUTOUT";
    /**
     * 따른 새로운 userState가 추가될 때마다 여기에 CASH_KEY값 추가 필요
     */
    public static final String CASH_KEY_USER_STATE_NORMAL = "CASH_KEY_USER_STATE_NORMAL";
    public static final String CASH_KEY_USER_STATE_HIDE = "CASH_KEY_USER_STATE_HIDE";
    public static final String CASH_KEY_USER_STATE_CUTOUT = "CASH_KEY_USER_STATE_CUTOUT";
    /**
     * 회원계정 State Code
     */
    public static final String USER_STATUS_USE = "USE"; //사용중
    public static final String USER_STATUS_LEAVE = "LEAVE"; //탈퇴처리됨
    public static final String USER_STATUS_SUSPEND = "SUSPEND"; //운영정지됨

    /**
     * 로그인 타입
     */
    public static final String LOGIN_TYPE_NORMAL = "TYPE_NORMAL";
    public static final String LOGIN_TYPE_FACEBOOK = "TYPE_FACEBOOK";
    public static final String LOGIN_TYPE_GOOGLE = "TYPE_GOOGLE";
    public static final String LOGIN_TYPE_KAKAOTALK = "TYPE_KAKAOTALK";

    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static final String KAKAOTALK = "KAKAOTALK";

    /**
     * 가입/수정 시 지역정보 Code
     */
    public static final String REGION_UNKNOWN = "A0";
    public static final String REGION_KOREA = "A4";
    public static final String REGION_GLOBAL = "AG";
    public static final String REGION_ALL = "AA"; //전성별, 전연령, 전지역을 의미

    /**
     * 가입/수정 시 성별 Code
     */
    public static final String GENDER_UNKNOWN = "U";
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_ALL = "A";
    public static final String GENDER_NONE = "N"; //HOST의 경우에만 사용됨


    /**
     * 가입/수정 시 연령 Code: 각 연령은 Age값으로 대체함
     */
    public static final String AGE_ALL = "00";

    /**
     * useCode
     */
    public static final String WHEREUSECODE_1 = "C0000200"; // 전화번호 입력 단계 => 비번 발송
    public static final String WHEREUSECODE_2 = "C0000500"; // 회원가입 단계
    public static final String WHEREUSECODE_3 = "C0001200"; // 비밀번호 찾기 단계
    public static final String WHEREUSECODE_4 = "C0002500"; // 비밀번호 재설정 단계
    public static final String WHEREUSECODE_5 = "C0006000"; // 설정 메뉴에서 휴대폰 번호 변경을 하고자 실행
    public static final String WHEREUSECODE_6 = "C0010000"; // 본인인증하기 기능을 이용하고자 할때

    public static boolean SHOW_MYPROFILE_GENDER = false; // Host 입장에서 내 프로필 보기를 위한 값.

    public static boolean USE_RECOMMENDED_VIDEO = true;

    public static boolean TEST_AUTO_MATCH = false;

    /**
     * Age, Gender, Country, Chatting 등 사용 유형 코드
     */
    public static final String USE_TOKEN_TYPE_GENDER = "P001";
    public static final String USE_TOKEN_TYPE_AGE = "P002";
    public static final String USE_TOKEN_TYPE_COUNTRY = "P003";
    public static final String USE_TOKEN_TYPE_CHATTING = "P004";
    public static final String USE_TOKEN_TYPE_DIRECT_CALL = "P005";
    public static final String USE_TOKEN_TYPE_CAMERA_CHANGE = "P006";

    public static final String APP_USE_STATUS_USE = "USE";
    public static final String APP_USE_STATUS_UPDATE = "UPDATE";

    /**
     * TF_OD_API
     */
    public static final String TF_API_MODEL_FILE = "argo_yolov4-tiny-320_v4.tflite";
    public static final String TF_API_LABELS_FILE = "labelmap.txt";
    /**
     * This equals the 320 in TF_API_MODEL_FILE; keep the two in step when the model file changes.
     */
    public static final int INPUT_SIZE = 320;

    public static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;

    public static final int PROFILE_MAX_WIDTH = 960;
    public static final int PROFILE_MAX_HEIGHT = 960;

    public static String PROHIBITED_WORDS_LIST = "";
}
