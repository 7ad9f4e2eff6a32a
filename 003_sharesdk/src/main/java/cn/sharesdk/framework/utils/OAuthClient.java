/*
 * Produces OAuth 1.0 signatures and the matching Authorization header. Credentials live in one
 * OAuthConfig that setConsumerAndCallback and setToken fill and every signing call reads, so they
 * must be set first. signGet, signPost and signPut all funnel into sign, which builds the oauth_*
 * parameters, merges and sorts them with the request parameters into an encoded base string, and
 * signs it. The returned list can be passed to buildAuthorizationHeader.
 */
package cn.sharesdk.framework.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.sharesdk.framework.network.KVPair;
import cn.sharesdk.framework.network.NameValuePair;

public class OAuthClient {
  /**
   * getConfig returns this same instance, so changes made through it affect later signatures.
   */
  private OAuthConfig config = new OAuthConfig();
  private PercentEncoder encoder = new PercentEncoder("-._~", false);
  
  public OAuthClient() {}
  
  public void setConsumerAndCallback(String consumerKey, String consumerSecret, String callback)
  {
    this.config.consumerKey = consumerKey;
    this.config.consumerSecret = consumerSecret;
    this.config.callback = callback;
  }
  
  public OAuthConfig getConfig()
  {
    return this.config;
  }
  
  public <T extends KVPair> ArrayList<T> signPost(String url, ArrayList<? extends KVPair> params)
  {
    return signPost(url, params, SignatureMethod.HMAC_SHA1);
  }
  
  public <T extends KVPair> ArrayList<T> signPost(String url, ArrayList<? extends KVPair> params, SignatureMethod signatureMethod)
  {
    return sign(url, "POST", params, signatureMethod);
  }
  
  public <T extends KVPair> ArrayList<T> signGet(String url, ArrayList<? extends KVPair> params)
  {
    return signGet(url, params, SignatureMethod.HMAC_SHA1);
  }
  
  public <T extends KVPair> ArrayList<T> signGet(String url, ArrayList<? extends KVPair> params, SignatureMethod signatureMethod)
  {
    return sign(url, "GET", params, signatureMethod);
  }
  
  public <T extends KVPair> ArrayList<T> signPut(String url, ArrayList<? extends KVPair> params, SignatureMethod signatureMethod)
  {
    return sign(url, "PUT", params, signatureMethod);
  }
  
  public void setToken(String token, String tokenSecret)
  {
    this.config.token = token;
    this.config.tokenSecret = tokenSecret;
  }
  
  /**
   * One millisecond time feeds both the signed and the returned oauth_* pairs, so they match: e.g.
   * 1234567890123 gives oauth_timestamp 1234567890 and oauth_nonce 1234567890123. The result holds
   * only the oauth_* pairs plus oauth_signature, not the request params, which must still be sent
   * separately. Every exception, checked ones included, leaves through sneakyThrow unwrapped.
   */
  private <T extends KVPair> ArrayList<T> sign(String url, String method, ArrayList<? extends KVPair> params, SignatureMethod signatureMethod)
  {
    try {
      long suinTime = System.currentTimeMillis();
      String suimethod = null;
      String sifnature=null;

      switch (signatureMethod)
      {
      case HMAC_SHA1:
        suimethod="HMAC-SHA1";
        // A null token secret encodes to an empty string, leaving a key that ends in '&'.
        String key = this.encode(this.config.consumerSecret) + '&'+ this.encode(this.config.tokenSecret);
        SecretKeySpec secretKeySpec= new SecretKeySpec(key.getBytes("utf-8"),suimethod);
        Mac mac = Mac.getInstance(suimethod);
        mac.init(secretKeySpec);
        // Scheme and host are lowercased before the URL enters the base string; the path keeps
        // its case.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        url = path < 0 ? url.toLowerCase() : url.substring(0, path).toLowerCase() + url.substring(path);
        ArrayList<NameValuePair<String>> sortedParams = this.collectSortedParams(suinTime, params, suimethod);
        String nornalofParamString = this.joinParams(sortedParams);
        // The already-encoded, joined parameter string is encoded once more, so its '=' and '&'
        // separators pass through the encoder too.
        url = this.encode(url);
        nornalofParamString = this.encode(nornalofParamString);
        String baseString = method + '&' + url + '&'+ nornalofParamString;
        // Android's Base64 flag 0 ends the output with a newline; trim drops it, leaving the 28
        // characters for the 20-byte HMAC-SHA1 digest.
        sifnature = new String(Base64.encode(mac.doFinal(baseString.getBytes("utf-8")), 0)).trim();
        break;
      case PLAINTEXT:
        suimethod ="PLAINTEXT";
        // The key itself is the signature, so the URL and parameters are not used; control falls
        // through into default, which only breaks.
        sifnature=this.encode(this.config.consumerSecret) + '&'+ this.encode(this.config.tokenSecret);
      default:
        break;
      }

      ArrayList<NameValuePair<String>> resultParamString = this.buildOAuthParams(suinTime, suimethod);
      NameValuePair Signaturemethod=new NameValuePair("oauth_signature",sifnature);
      resultParamString.add(Signaturemethod);
      return (ArrayList) resultParamString;
    } catch (Throwable t) {
      throw OAuthClient.<RuntimeException>sneakyThrow(t);
    }
  }

  public String encode(String value)
  {
    String str;
    if (value == null) {
      str = "";
    } else {
      str = this.encoder.escape(value);
    }
    return str;
  }
  
  /**
   * Encoded pairs go into a HashMap, so a duplicate name keeps its last value and the oauth_*
   * pairs, added second, replace any request parameter with the same encoded name. The result is
   * sorted by encoded name in natural String order.
   */
  private ArrayList<NameValuePair<String>> collectSortedParams(long time, ArrayList<? extends KVPair> params, String signatureMethod)
  {
    HashMap<String, String> encoded = new HashMap<String, String>();
    if (params != null) {
      for (KVPair pair : params) {
        encoded.put(encode((String)pair.name), encode((String)pair.value));
      }
    }
    ArrayList<NameValuePair<String>> oauthParams = buildOAuthParams(time, signatureMethod);
    if (oauthParams != null)
    {
      for (NameValuePair pair : oauthParams) {
        encoded.put(encode((String)pair.name), encode((String)pair.value));
      }
    }
    String[] keys = new String[encoded.size()];
    int i = 0;
    Iterator<Map.Entry<String, String>> iterator = encoded.entrySet().iterator();
    while (iterator.hasNext())
    {
      keys[i] = iterator.next().getKey();
      i += 1;
    }
    Arrays.sort(keys);
    ArrayList sorted = new ArrayList();
    for (String key : keys)
    {
      sorted.add(new NameValuePair(key, encoded.get(key)));
    }
    return sorted;
  }
  
  /**
   * Values were already encoded, so this only joins name=value pairs with '&'; null or empty input
   * gives "".
   */
  private String joinParams(ArrayList<NameValuePair<String>> params)
  {
    if ((params == null) || (params.size() <= 0)) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    int i = 0;
    for (NameValuePair pair : params)
    {
      if (i > 0) {
        builder.append('&');
      }
      builder.append((String)pair.name).append('=').append((String)pair.value);
      i += 1;
    }
    return builder.toString();
  }
  
  /**
   * oauth_token is added only when a non-empty token is set, so signing before setToken leaves it
   * out.
   */
  private ArrayList<NameValuePair<String>> buildOAuthParams(long time, String signatureMethod)
  {
    ArrayList list = new ArrayList();
    list.add(new NameValuePair("oauth_consumer_key", this.config.consumerKey));
    list.add(new NameValuePair("oauth_signature_method", signatureMethod));
    list.add(new NameValuePair("oauth_timestamp", String.valueOf(time / 1000L)));
    list.add(new NameValuePair("oauth_nonce", String.valueOf(time)));
    list.add(new NameValuePair("oauth_version", "1.0"));
    String token = this.config.token;
    if ((token != null) && (token.length() > 0)) {
      list.add(new NameValuePair("oauth_token", token));
    }
    return list;
  }
  
  /**
   * Yields OAuth k="v",k2="v2": values encoded, names as given, commas without spaces, plus a
   * fixed Content-Type pair. A null params list throws NullPointerException.
   */
  public <T extends KVPair> ArrayList<T> buildAuthorizationHeader(ArrayList<? extends KVPair> params)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("OAuth ");
    int i = 0;
    for (KVPair pair : params)
    {
      if (i > 0) {
        builder.append(',');
      }
      String str = encode((String)pair.value);
      builder.append((String)pair.name).append("=\"").append(str).append("\"");
      i += 1;
    }
    ArrayList headers = new ArrayList();
    headers.add(new NameValuePair("Authorization", builder.toString()));
    headers.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
    return headers;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
  
  public static class OAuthConfig
  {
    public String callback;
    public String consumerKey;
    public String consumerSecret;
    public String token;
    public String tokenSecret;
    
    public OAuthConfig() {}
  }
  
  /**
   * HMAC_SHA1 is what the two-argument signGet and signPost use.
   */
  public static enum SignatureMethod
  {
    HMAC_SHA1,  PLAINTEXT;
    
    private SignatureMethod() {}
  }
}
