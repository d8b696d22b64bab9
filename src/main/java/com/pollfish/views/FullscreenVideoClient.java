/*
 * Shows web-page video fullscreen. When the WebView offers a FrameLayout custom view, it is added
 * over a container, the orientation is locked if one was captured, and a listener is told. Hiding
 * removes it, stops any VideoView and restores the orientation captured at construction. The
 * client also watches that VideoView's player, hiding the loading view once prepared and leaving
 * fullscreen on completion. JavaScript prompts that start with a set prefix call a Java object's
 * method by reflection and return its result as JSON; onShowCustomView must run before hiding has
 * anything to undo.
 */
package com.pollfish.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoClient extends WebChromeClient implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private ViewGroup container;
    private FullscreenVideoClient.FullscreenListener listener;
    private View loadingView;
    private PollfishWebView webView;
    private FrameLayout fullscreenLayout;
    /**
     * Callback from the WebView for the current custom view, kept so hiding can report back and
     * then cleared.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The VideoView found inside the fullscreen layout, stopped when fullscreen ends.
     */
    private VideoView videoView;
    private boolean customViewShowing;
    private Object jsBridge;
    private String jsBridgePrefix;
    // -2 means no orientation was captured from the activity
    private int savedOrientation = -2;
    private boolean jsBridgeEnabled = false;
    /**
     * -1 marks that no colour was chosen. An opaque white colour also parses to -1 (0xFFFFFFFF),
     * so white is not applied to the fullscreen layout.
     */
    private int loadingBackgroundColor = -1;
    /**
     * Held weakly; getActivity returns null once the activity is collected or when none was given.
     */
    private WeakReference activityRef;

    public FullscreenVideoClient() {
    }

    public FullscreenVideoClient(Activity activity, ViewGroup container, View loadingView, PollfishWebView
            webView) {
        this.container = container;
        this.loadingView = loadingView;
        this.webView = webView;
        this.customViewShowing = false;
        this.activityRef = new WeakReference<>(activity);
        if (activity != null) {
            this.savedOrientation = activity.getRequestedOrientation();
        }

    }

    public void setVideoStateListener(FullscreenVideoClient.FullscreenListener listener) {
        this.listener = listener;
    }

    public void setJsBridge(Object object, String prefix, boolean debug) {
        this.jsBridge = object;
        this.jsBridgePrefix = prefix;
        // The debug flag is what switches the prompt bridge on; when it is false, onJsPrompt
        // ignores every prompt.
        this.jsBridgeEnabled = debug;
    }

    public void setLoadingBackgroundColor(String color) {
        if (this.loadingView != null) {
            // An unparsable colour paints the loading view white and leaves the stored colour
            // unchanged. Without a loading view nothing happens.
            try {
                this.loadingBackgroundColor = Color.parseColor(color);
                this.loadingView.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                this.loadingView.setBackgroundColor(Color.WHITE);
            }
        }

    }

    public boolean isCustomViewShowing() {
        return this.customViewShowing;
    }

    public Activity getActivity() {
        if (this.activityRef != null) {
            return (Activity) this.activityRef.get();
        }
        return null;
    }

    /**
     * Returns whether a fullscreen view was showing and has now been closed, so a caller can
     * consume a back press with it.
     */
    public boolean exitFullscreen() {
        if (this.customViewShowing) {
            this.onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Shows the loading view and asks the page, through a javascript: URL, to start its video
        // player. Without a loading view the default is used.
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
            if (this.webView != null) {
                this.webView.loadUrl("javascript:Pollfish.mobile.interface.playVideo();");
            }

            return this.loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes the media player go on to call onCompletion, so an error also
        // leaves fullscreen.
        return false;

    }

    @Override
    public void onHideCustomView() {
        // Restores the captured orientation on API 18 and later, even when no custom view is
        // showing.
        if (this.savedOrientation != -2) {
            Activity activity = this.getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(this.savedOrientation);
            }
        }

        if (this.customViewShowing) {
            if (this.videoView != null) {
                this.videoView.pause();
                this.videoView.stopPlayback();
                this.videoView.suspend();
            }

            this.container.removeView(this.fullscreenLayout);
            // The WebView is told the view is hidden only when its callback's class name doesn't
            // contain ".chromium.".
            if (this.customViewCallback != null && !this.customViewCallback.getClass().getName().contains(".chromium.")) {
                this.customViewCallback.onCustomViewHidden();
            }

            // Resetting this state lets the next onShowCustomView start fresh and makes a repeat
            // call skip this block.
            this.customViewShowing = false;
            this.fullscreenLayout = null;
            this.customViewCallback = null;
            if (this.listener != null) {
                this.listener.onFullscreenChanged(false);
            }
        }

    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        // Only prompts that begin with the prefix are handled. Example: with prefix "x:", the
        // message x:{"name":"close","args":[2]} calls close("2") on the bridge object and confirms
        // {"result":...}.
        if (this.jsBridgeEnabled && !TextUtils.isEmpty(message) && message.startsWith(this.jsBridgePrefix)) {
            try {
                String jsonStr = message.substring(this.jsBridgePrefix.length());
                JSONObject jsonObject = new JSONObject(jsonStr);
                String methodName = jsonObject.getString("name");
                // getMethods lists public methods, inherited ones included. Those declared by
                // Object are skipped, and the first method with a matching name is used whatever
                // its parameter count. Every argument is passed as its string form.
                Method[] methods = this.jsBridge.getClass().getMethods();
                int len = methods.length;

                for (int i = 0; i < len; ++i) {

                    Method method = methods[i];

                    if (method.getDeclaringClass() != Object.class && method.getName().equals(methodName)) {
                        JSONArray argsArr = jsonObject.getJSONArray("args");
                        Object[] args = new Object[argsArr.length()];

                        for (int j = 0; j < argsArr.length(); ++j) {
                            args[j] = argsArr.get(j).toString();
                        }

                        Object response = method.invoke(this.jsBridge, args);
                        JSONObject responseJson = new JSONObject();
                        responseJson.put("result", response);
                        result.confirm(responseJson.toString());
                        return true;
                    }
                }
            } catch (IllegalArgumentException inv) {
                ;
            } catch (IllegalAccessException inv) {
                ;
            } catch (InvocationTargetException inv) {
                ;
            } catch (JSONException inv) {
                ;
            }
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored, so both forms share one path.
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only FrameLayout views are taken over. The focused child is read first so a VideoView
        // inside can be found.
        if (view instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) view;
            View frameView = layout.getFocusedChild();
            this.customViewShowing = true;
            this.fullscreenLayout = layout;
            this.customViewCallback = callback;
            // A colour chosen through setLoadingBackgroundColor also backs the fullscreen layout.
            if (this.loadingBackgroundColor != -1) {
                try {
                    layout.setBackgroundColor(this.loadingBackgroundColor);
                } catch (Exception ex) {
                    ;
                }
            }

            // Filling the container and bringing the layout to the front puts the video above
            // everything else in it.
            this.container.addView(this.fullscreenLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.fullscreenLayout.bringToFront();
            if (this.savedOrientation != -2) {
                Activity activity = this.getActivity();
                // Orientation is locked only when one was captured, so onHideCustomView has
                // something to restore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }

            // This client becomes the VideoView's prepared, completion and error listener, which
            // ties its player to the loading view and to leaving fullscreen.
            if (frameView instanceof VideoView) {
                this.videoView = (VideoView) frameView;
                this.videoView.setOnPreparedListener(this);
                this.videoView.setOnCompletionListener(this);
                this.videoView.setOnErrorListener(this);
            } else if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled() && frameView instanceof SurfaceView) {
                ;
            }

            if (this.listener != null) {
                this.listener.onFullscreenChanged(true);
            }
        }

    }

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }
}
