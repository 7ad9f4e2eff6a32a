/*
 * Runs a KakaoTalk authorization or share request from a helper activity and reports the outcome
 * to a PlatformActionListener. The caller sets the action, platform and listener before onCreate.
 * onCreate reads the host activity's intent extras and starts either the supplied auth intent or a
 * SEND intent built from a URI. onActivityResult then closes the page and turns the result into
 * onComplete, onError or onCancel.
 */
package cn.sharesdk.kakao.talk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import cn.sharesdk.framework.FakeActivity;

import java.util.HashMap;

public class KakaoTalkActivity extends FakeActivity {
    /**
     * Either "auth" or "share"; any other value makes onCreate start nothing.
     */
    private String action;
    private PlatformActionListener listener;
    private Platform platform;

    public void setPlatformAndListener(Platform platform, PlatformActionListener listener) {
        this.platform = platform;
        this.listener = listener;
    }

    // Request code 1 is the auth flow, 3 is the share flow
    @Override
    public void onCreate() {
        Bundle bundle = this.activity.getIntent().getExtras();
        // setAction must run before onCreate, since action is dereferenced without a null check.
        if (this.action.equals("auth")) {
            startActivityForResult((Intent) bundle.getParcelable("intent"), 1);
        } else if (this.action.equals("share")) {
            String uri = bundle.getString("uri");
            if (TextUtils.isEmpty(uri)) {
                if (this.listener != null) {
                    this.listener.onError(this.platform, Platform.ACTION_SHARE, new Throwable("Missing parameters"));
                }
            } else {
                // The share target comes only from the URI data of the SEND intent; no extras are
                // added.
                Intent intent = new Intent("android.intent.action.SEND", Uri.parse(uri));
                startActivityForResult(intent, 3);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // finish runs before any callback, so the page closes whatever the listener does.
        finish();
        HashMap<String, Object> resp;
        // Every extra of the returned intent is copied into resp, which stays empty if there are
        // none. The listener is called without a null check here.
        if (requestCode == 3) {
            resp = new HashMap<>();
            if (!(data == null || data.getExtras() == null)) {
                for (String key : data.getExtras().keySet()) {
                    resp.put(key, data.getExtras().get(key));
                }
            }
            this.listener.onComplete(this.platform, Platform.ACTION_SHARE, resp);
        } else if (requestCode == 1) {
            // Only RESULT_OK is read; any other result code on the auth flow is reported as a
            // cancel.
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                String errorCode = bundle.getString("com.kakao.sdk.talk.error.type");
                String redirectUrl = bundle.getString("com.kakao.sdk.talk.redirectUrl");
                // With no error type and no redirect URL, the error message becomes "null;msg="
                // plus the description.
                if (errorCode != null || redirectUrl == null) {
                    // NotSupportError is reported as a completed authorization whose redirect URL
                    // is the marker "LoggedOut".
                    if (errorCode != null && errorCode.equals("NotSupportError")) {
                        resp = new HashMap<>();
                        resp.put("com.kakao.sdk.talk.redirectUrl", "LoggedOut");
                        this.listener.onComplete(this.platform, Platform.ACTION_AUTHORIZING, resp);
                        return;
                    }
                    this.listener.onError(this.platform, Platform.ACTION_AUTHORIZING, new Throwable(errorCode + ";msg=" + bundle.getString("com.kakao.sdk.talk.error.description")));
                    return;
                }
                resp = new HashMap<>();
                resp.put("com.kakao.sdk.talk.redirectUrl", redirectUrl);
                this.listener.onComplete(this.platform, Platform.ACTION_AUTHORIZING, resp);
                return;
            }
            this.listener.onCancel(this.platform, Platform.ACTION_AUTHORIZING);
        }
    }

    public void setAction(String action) {
        this.action = action;
    }
}
