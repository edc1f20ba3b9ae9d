/*
 * Exposes the Zendesk support SDK to Unity. Unity code gets the single bridge through getInstance
 * and calls its methods to initialize the SDK, set the user identity, and open the help center,
 * the ticket list or a new-ticket form. The activity used to start those screens is held in a
 * static field, and each later getInstance call replaces it. Initialization results go back to the
 * Unity object named by UNITY_OBJECTNAME through UnitySendMessage. All other settings go through
 * the shared ZendeskConfig.INSTANCE.
 */
package jp.co.obraria.unity.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.CustomField;
import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.network.impl.DefaultSdkOptions;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZendeskBridge {

    /**
     * Name of the Unity GameObject that receives sendMessage calls; the func argument names the
     * method invoked on it, such as OnSuccess or OnError.
     */
    final private String UNITY_OBJECTNAME = "ZendeskBridge";
    private static ZendeskBridge mInstance;
    /**
     * Static, so screens start from the activity passed most recently to getInstance.
     */
    private static Activity mActivity;
    /**
     * Controls only this class's __log output; __setDebuggable also switches the SDK logger.
     */
    private static boolean mDebaggable = false;

    /**
     * ZendeskBridgeのインスタンス生成
     *
     * @param activity unityActivity
     * @return instance
     */
    public static ZendeskBridge getInstance(Activity activity) {
        // The first call creates the instance, and its constructor stores the activity; later
        // calls only swap the activity.
        if (mInstance == null) {
            mInstance = new ZendeskBridge(activity);
        } else {
            mActivity = activity;
        }
        return mInstance;
    }

    /**
     * constructor
     *
     * @param activity unityActivity
     */
    private ZendeskBridge(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
        }

    }

    /**
     * Zendesk を初期化
     *
     * @param url     サーバーのURL
     * @param AppId   アプリケーションのID
     * @param OAuthId オーセンティケーションキー
     */
    public void __initialize(String url, String AppId, String OAuthId) {
        Log.d("ZendeskBridge ", "__initialize => " + ZendeskConfig.INSTANCE.isInitialized());
        __log(url);
        // Initialization runs once. When the SDK already reports itself initialized, no callback
        // is registered, so Unity receives neither OnSuccess nor OnError.
        if (!__isInitialized()) {
            ZendeskConfig.INSTANCE.init(mActivity, url,
                    AppId, OAuthId,
                    new ZendeskCallback<String>() {

                        @Override
                        public void onSuccess(String s) {
                            __log("onSuccess:" + s);
                            // The SDK's result string is passed straight to Unity's OnSuccess
                            // handler, and an error's reason goes to OnError the same way.
                            sendMessage("OnSuccess", s);
                        }

                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            __log("onError:" + errorResponse.getReason());
                            sendMessage("OnError", errorResponse.getReason());
                        }
                    });
        }
    }

    private void __log(String s) {
        if (mDebaggable) {
            Log.d("ZendeskBridge", s);
        }
    }

    /**
     * ユーザーアイデンティティーの更新
     *
     * @param email email
     * @param name  name
     * @param exid  exid
     */
    public void __updateUserIdentity(String email, String name, String exid) {
        // Passing null arrays skips the custom-field step, so fields set earlier stay unchanged.
        __updateUserIdentityWithTicketField(email, name, exid, null, null);
    }

    /**
     * チケットフィールドつきユーザーアイデンティティーの更新
     *
     * @param email               email
     * @param name                name
     * @param exid                exid
     * @param customed_field_keys カスタムフィールドのキー
     * @param customed_field_vals カスタムフィールドの値
     */
    public void __updateUserIdentityWithTicketField(String email, String name, String exid, long[] customed_field_keys, String[] customed_field_vals) {
        Identity identity;

        __log("SdkStorage.INSTANCE.identity().anonymiseIdentity() is NULL=>" + (SdkStorage.INSTANCE.identity().anonymiseIdentity() == null));
        __log("SdkStorage.INSTANCE.identity().getIdentity() is NULL=>" + (SdkStorage.INSTANCE.identity().getIdentity() == null));
        identity = new AnonymousIdentity.Builder()
                .withNameIdentifier(name)
                .withExternalIdentifier(exid)
                .withEmailIdentifier(email)
                .build();
        // Custom fields are set only when both arrays are non-null, non-empty and the same length,
        // pairing keys[i] with vals[i], e.g. keys {101, 102} and values {"a", "b"} give two
        // fields.
        if (customed_field_keys != null
                && customed_field_vals != null
                && customed_field_keys.length != 0
                && customed_field_keys.length == customed_field_vals.length) {
            ArrayList<CustomField> customFields = new ArrayList<>();
            for (int i = 0; i < customed_field_keys.length; i++) {
                customFields.add(new CustomField(customed_field_keys[i], customed_field_vals[i]));
            }
            ZendeskConfig.INSTANCE.setCustomFields(customFields);
        }
        // When the new identity equals the anonymised one already stored, the stored identity is
        // set again instead of this new object.
        if (!identity.equals(SdkStorage.INSTANCE.identity().anonymiseIdentity())) {
            ZendeskConfig.INSTANCE.setIdentity(identity);
            __log("==== " + name);
        } else {
            ZendeskConfig.INSTANCE.setIdentity(SdkStorage.INSTANCE.identity().getIdentity());
        }
    }

    /**
     * Zendesk SDK 設定が正しく行っているかを確認
     *
     * @return 初期化の判定
     */
    public boolean __isInitialized() {
        return ZendeskConfig.INSTANCE.isInitialized();
    }

    /**
     * Unity側にCallbackを設定
     *
     * @param func 受け取る関数名
     * @param str  受け取る引数
     */
    public void sendMessage(String func, String str) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECTNAME, func, str);
    }

    /**
     * Help Center を表示
     *
     * @param subject         zendesk でのタイトル
     * @param additionalInfo  zendesk の自由記入欄に表示
     * @param fixedcategories チケットのタグ
     */
    public void __openHelpCenter(final String subject, final String additionalInfo, final String fixedcategories[]) {
        setContactCondiguration(subject, additionalInfo, fixedcategories);
        // The SDK options are replaced on every call, with resource loading inside the web view
        // overridden.
        ZendeskConfig.INSTANCE.setSdkOptions(new DefaultSdkOptions() {
            @Override
            public boolean overrideResourceLoadingInWebview() {
                return true;
            }
        });

        // The help center opens on top of the activity from the latest getInstance call.
        new SupportActivity.Builder()
                .show(mActivity);
    }

    /**
     * チケットの履歴を表示
     */
    public void __openTicketList() {
        // Opens the list of past tickets; no contact configuration is set on this path.
        Intent openRequestActivity = new Intent(mActivity, RequestActivity.class);
        mActivity.startActivity(openRequestActivity);
    }

    /**
     * チケットを新規登録
     *
     * @param subject         zendesk でのタイトル
     * @param additionalInfo  zendesk の自由記入欄に表示
     * @param fixedcategories チケットのタグ
     */
    public void __openTicketRequest(final String subject, final String additionalInfo, final String fixedcategories[]) {
        // The subject, tags and extra text are set before the contact screen starts.
        setContactCondiguration(subject, additionalInfo, fixedcategories);
        Intent openRequestServiceActivity = new Intent(mActivity, ContactZendeskActivity.class);
        mActivity.startActivity(openRequestServiceActivity);
    }

    /**
     * デバック用途のログ出力設定
     *
     * @param flag True 表示, Fasle 非表示
     */
    public void __setDebuggable(boolean flag) {
        mDebaggable = flag;
        Logger.setLoggable(flag);
    }

    /**
     * 問い合わせフォームの設定（タイトル、タグ、追加情報）
     *
     * @param subject         zendesk でのタイトル
     * @param additionalInfo  zendesk の自由記入欄に表示
     * @param fixedcategories チケットのタグ
     */
    private void setContactCondiguration(final String subject, final String additionalInfo, final String fixedcategories[]) {
        // The anonymous configuration captures the arguments, so each getter returns the values
        // this call received; getTags wraps the array in a fixed-size list backed by it.
        ZendeskConfig.INSTANCE.setContactConfiguration(
                new BaseZendeskFeedbackConfiguration() {
                    @Override
                    public String getRequestSubject() {
                        return subject;
                    }

                    @Override
                    public List<String> getTags() {
                        return Arrays.asList(fixedcategories);
                    }

                    @Override
                    public String getAdditionalInfo() {
                        return additionalInfo;
                    }
                }
        );
    }


}
