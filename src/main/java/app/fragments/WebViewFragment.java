/*
 * Hosts a JavaScript-enabled WebView set up from the fragment arguments: a background colour, an
 * optional offline fallback page, and an optional set of URL prefixes that are reported to the
 * activity. A "uri" argument is loaded in onActivityCreated. Without one, the "data" and "domain"
 * arguments are held as pending HTML and loaded in onStart. JavaScript alert and confirm calls
 * open a MessageDialogFragment that targets this fragment, and the button pressed comes back
 * through onDialogResult to settle the stored JsResult.
 */
package app.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.ui.text.ScrollPolicy;

public class WebViewFragment extends Fragment implements DialogResultListener {
  /**
   * offlineUri may be null, in which case no fallback client is installed.
   */
  public static WebViewFragment newInstance(
      Uri uri,
      Uri offlineUri,
      int bgColor
  ) {
    WebViewFragment f = new WebViewFragment();
    Bundle args = new Bundle();
    args.putParcelable("uri", uri);
    args.putParcelable("offline_uri", offlineUri);
    args.putInt("bgColor", bgColor);
    f.setArguments(args);
    return f;
  }

  public WebView webView;
  /**
   * True between onCreateView and onDestroyView, while webView is the fragment's current view.
   */
  public boolean attached;
  /**
   * Holds the result of the JavaScript dialog currently shown, until onDialogResult settles it.
   */
  public JsResult pendingJsResult;
  /**
   * HTML waiting to be loaded in onStart, with pendingBaseUrl as its base. It is cleared once
   * loaded, so a later onStart does not load it again.
   */
  public String pendingData;
  public String pendingBaseUrl;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      Uri uri = args.getParcelable("uri");
      if (uri == null) {
        pendingBaseUrl = args.getString("domain");
        pendingData = args.getString("data");
      } else {
        WebView view = attached ? webView : null;
        view.loadUrl(uri.toString());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Each view creation builds a fresh WebView, so any earlier one is destroyed before it is
    // replaced.
    if (webView != null) {
      webView.destroy();
    }

    Bundle args = getArguments();
    webView = new WebView(getActivity());
    webView.setBackgroundColor(args.getInt("bgColor"));
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    attached = true;

    Uri offlineUri = args.getParcelable("offline_uri");
    if (offlineUri != null) {
      webView.setWebViewClient(new OfflineFallbackClient(offlineUri));
    }

    ArrayList<String> catchUrls = args.getStringArrayList("catch_urls");
    if (catchUrls != null) {
      FragmentActivity activity = getActivity();
      // The interception listener is the activity itself. If the activity does not implement it,
      // creating the view fails at once.
      if (!(activity instanceof UrlInterceptListener)) {
        throw new IllegalStateException(activity.getClass().getName() + " doesn't implement "
            + UrlInterceptListener.class.getSimpleName());
      }
      UrlInterceptListener listener = (UrlInterceptListener) activity;

      Set<String> catchUrlSet = new HashSet<String>(catchUrls);
      // A WebView holds only one WebViewClient, so when catch_urls is also given this replaces the
      // offline fallback client.
      webView.setWebViewClient(new UrlInterceptClient(catchUrlSet, listener));
    }

    // The over-scroll mode passed here is the ordinal of ScrollPolicy.NEVER, so that enum's order
    // decides the value.
    webView.setOverScrollMode(ScrollPolicy.NEVER.ordinal());
    webView.setWebChromeClient(new JsDialogChromeClient());
    webView.getSettings().setJavaScriptEnabled(true);
    return webView;
  }

  @Override
  public void onDestroy() {
    // Nulling the field lets a later onCreateView skip its destroy step.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Only the flag is cleared here; the WebView itself lives until onDestroy.
    attached = false;
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();

    webView.onPause();
  }

  @Override
  public void onResume() {
    webView.onResume();
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Deferred HTML is loaded here rather than in onActivityCreated, once the view has been
    // created.
    if (pendingData != null) {
      WebView view = attached ? webView : null;
      view.loadDataWithBaseURL(pendingBaseUrl, pendingData, "text/html", "UTF-8", null);
      pendingData = null;
    }
  }

  @Override
  public void onDialogResult(DialogFragment f, int b) {
    if (pendingJsResult != null) {
      // Only the positive and negative buttons settle the JavaScript dialog; any other value
      // leaves it pending.
      if (b == Dialog.BUTTON_POSITIVE) {
        pendingJsResult.confirm();
      } else if (b == Dialog.BUTTON_NEGATIVE) {
        pendingJsResult.cancel();
      }
    }
  }

  static class UrlInterceptClient extends WebViewClient {
    /**
     * Copied from a set, so duplicates are already gone. The order is unspecified, which does not
     * matter because any match counts.
     */
    public final String[] prefixes;
    public final UrlInterceptListener listener;

    public UrlInterceptClient(Set<String> prefixes, UrlInterceptListener listener) {
      this.prefixes = new String[prefixes.size()];
      prefixes.toArray(this.prefixes);

      this.listener = listener;
    }

    /**
     * A plain prefix test: the prefix "cb" matches "cb", "cb?x=1" and "cbz", and the first hit
     * ends the scan. An empty array matches nothing.
     */
    public final boolean matchesPrefix(String url) {
      for (int i = 0; i < prefixes.length; i++) {
        String prefix = prefixes[i];
        if (url.startsWith(prefix)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      String message = "onLoad: " + url;
      // A matching URL goes to the listener instead of the default handler. onPageStarted makes
      // the same check, so one URL can reach the listener from both callbacks.
      if (matchesPrefix(url)) {
        listener.onUrlIntercepted(url);
      } else {
        super.onLoadResource(view, url);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      String message = "onPageFinished: " + url;
      super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      String message = "onPage: " + url;
      if (matchesPrefix(url)) {
        listener.onUrlIntercepted(url);
      } else {
        super.onPageStarted(view, url, favicon);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      String message = "shouldOverrideUrlLoading: " + url;
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  static class OfflineFallbackClient extends WebViewClient {
    public final Uri fallbackUri;

    public OfflineFallbackClient(Uri fallbackUri) {
      this.fallbackUri = fallbackUri;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      view.loadUrl(fallbackUri.toString());
    }
  }

  /**
   * Shows JavaScript alerts and confirmations as message dialogs targeting this fragment.
   */
  private class JsDialogChromeClient extends WebChromeClient {
    public final void showAlert(String message, JsResult result, MessageDialogFragment.DialogStyle messageType) {
      // Stored before the dialog is shown, so onDialogResult can settle it. Only one pending
      // result is held, so a second dialog replaces the first.
      pendingJsResult = result;

      MessageDialogFragment f = MessageDialogFragment.newInstance(message, messageType);
      f.show(getFragmentManager(), "JsAlert");
      f.setTargetFragment(WebViewFragment.this, 0);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      showAlert(message, result, MessageDialogFragment.DialogStyle.INFO);
      // Returning true tells the WebView that the app shows the dialog itself and will settle the
      // JsResult.
      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      showAlert(message, result, MessageDialogFragment.DialogStyle.CONFIRMATION);
      return true;
    }
  }

  /**
   * Must be implemented by the activity whenever catch_urls is supplied. It receives each URL that
   * matches a prefix.
   */
  public interface UrlInterceptListener {
    void onUrlIntercepted(String url);
  }
}
