/*
 * Watches the login WebView for the redirect URL and turns the access token in its fragment into a
 * Bundle for the listener. Both page start and URL override check, ignoring case, whether the URL
 * begins with the redirect URI; on a match they stop loading, close the login activity and parse
 * the URL, and other URLs go to the base client.
 */
package cn.sharesdk.foursquare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.AuthorizeContext;
import cn.sharesdk.framework.authorize.AuthorizeWebClient;

public class FourSquareAuthorizeClient extends AuthorizeWebClient {
    
    public FourSquareAuthorizeClient(AuthorizeContext ctx) {
        super(ctx);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            view.stopLoading();
            activity.finish();
            processRedirectUrl(url);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            view.stopLoading();
            activity.finish();
            processRedirectUrl(url);
            // Returning true keeps the WebView from loading the redirect itself.
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    /** 从回调地址的#片段中解析access_token等参数 */
    protected void processRedirectUrl(String url) {
        // Without 'access_token' anywhere in the URL the listener gets an error with no message.
        if(!url.contains("access_token")) {
            if(listener != null) {
                listener.onError(new Throwable());
            }
            return;
        }
        
        Bundle values = new Bundle();
        try {
            // Everything after '#' is split on '&' and then '='; a URL without '#' is parsed
            // whole. cb#access_token=T&x=1 gives access_token=T and x=1, a piece without '=' or
            // with a second '=' is dropped, and no URL decoding is done.
            int index = url.indexOf('#');
            String part = url.substring(index + 1);
            String[] arr = part.split("&");
            for (String str : arr) {
                String[] pair = str.split("=");
                if(pair.length == 2) {
                    values.putString(pair[0], pair[1]);
                }
            }
        } catch (Throwable t) {
            if(listener != null) {
                listener.onError(new Throwable());
            }
            return;
        }
        
        if(listener != null) {
            listener.onComplete(values);
        }
    }
    
}
