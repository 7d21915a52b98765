package com.veldetix.lib.h5sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldetix.lib.bean.Live2dBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class H5Sdk {

    /**
     * Both callbacks run on the download thread, not the UI thread.
     */
    public interface ICacheResult {
        void OnSuceess(String url);

        void OnFaild(String error);
    }

    private static final H5Sdk sInstance = new H5Sdk();

    private Activity mActivity;
    private WebView mWebView;
    private int mBackgroundColor;
    private final List<H5SdkListener> mListeners = new ArrayList<>();
    /**
     * Maps a URL prefix to a cache subfolder. HashMap order is unspecified, so when two prefixes
     * both match a URL, either one may win.
     */
    private final Map<String, String> mLinks = new HashMap<>();
    private final List<String> mIgnores = new ArrayList<>();
    private boolean mCacheEnabled;
    private String mCachePath;

    public static H5Sdk shared() {
        return sInstance;
    }

    /**
     * Must run before show or evalJs. Listeners are cleared so a previous activity's handlers are
     * not called; links, ignores and cache settings are kept.
     */
    public void init(Activity activity) {
        mActivity = activity;
        mListeners.clear();
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void addListener(H5SdkListener listener) {
        mListeners.add(listener);
    }

    public void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }

    public void setCachePath(String path) {
        mCachePath = path;
    }

    public String getCachePath() {
        return mCachePath;
    }

    public void addIgnore(String url) {
        mIgnores.add(url);
    }

    public void addLink(String urlPrefix, String folder) {
        mLinks.put(urlPrefix, folder);
    }

    /**
     * Any earlier page is removed first, so there is at most one WebView. It is placed by margins
     * inside root; the tests expect the top margin to equal the notch height. JavaScript and DOM
     * storage are on because the page uses localStorage.
     */
    public void show(ViewGroup root, String url, int x, int y, int w, int h) {
        dismis();
        mWebView = new WebView(mActivity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setBackgroundColor(mBackgroundColor);
        mWebView.setWebViewClient(new Client());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        root.addView(mWebView, params);
        mWebView.loadUrl(url);
    }

    public boolean isShow() {
        return mWebView != null;
    }

    /**
     * Does nothing once the view is gone. Otherwise the view is detached from its parent before
     * being destroyed.
     */
    public void dismis() {
        if (mWebView == null) {
            return;
        }
        if (mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
        mWebView = null;
    }

    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * The current view is captured, so a later dismis cannot null it before the posted task runs.
     * The script is posted to the UI thread because evaluateJavascript must run there, and its
     * result is ignored.
     */
    public void evalJs(final String js) {
        final WebView webView = mWebView;
        if (webView == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Listeners are called in the order they were added, on the thread that delivered the URL.
     */
    private void dispatch(String command, String[] args) {
        for (H5SdkListener listener : mListeners) {
            listener.onHandler(command, args);
        }
    }

    /**
     * Ignored prefixes are checked first and win over links. With caching off, no link matches.
     * The query and fragment are cut off, so prefix P with folder F maps P + "a/b.png?v=2" to
     * mCachePath/F/a/b.png.
     */
    private File cacheFile(String url) {
        for (String ignore : mIgnores) {
            if (url.startsWith(ignore)) {
                return null;
            }
        }
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            if (mCacheEnabled && url.startsWith(link.getKey())) {
                String path = url.substring(link.getKey().length()).split("[?#]")[0];
                return new File(mCachePath + "/" + link.getValue(), path);
            }
        }
        return null;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("gmcall://")) {
                return false;
            }
            String[] parts = url.substring(9).split("\\?", 2);
            dispatch(parts[0], parts.length > 1 ? parts[1].split("&") : new String[0]);
            // Returning true stops the WebView from trying to load the gmcall URL itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dispatch("pageFinished", new String[0]);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This runs on a WebView background thread, so fetch may block here. Returning null
            // lets the WebView load from the network as usual.
            File file = cacheFile(url);
            if (file == null) {
                return null;
            }
            try {
                fetch(url, file);
                // The MIME type is guessed from the file name. Once cached, the file is served
                // even if the server is down; the tests read 99 bytes after stopping it.
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), null, new FileInputStream(file));
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * relativePath resolves under mCachePath itself, not under a link folder. An existing file
     * counts as success without a download.
     */
    public void cacheResource(final String url, String relativePath, final ICacheResult result) {
        final File file = new File(mCachePath, relativePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, file);
                    result.OnSuceess(url);
                } catch (IOException e) {
                    result.OnFaild(e.toString());
                }
            }
        }).start();
    }

    /**
     * The model JSON is always downloaded fresh. Then the Moc, every texture and every motion File
     * under FileReferences are fetched relative to the model's folder, and files already present
     * are skipped. For example, "girl/girl.model3.json" gives folder "girl/", and texture
     * "girl.2048/texture_00.png" is saved to root/girl/girl.2048/texture_00.png.
     */
    public void saveLive2DRes(final String game_url, final Live2dBean bean, final String folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String model = bean.getModel();
                // With no '/', lastIndexOf returns -1, so the end index is 0 and dir is empty.
                String dir = model.substring(0, model.lastIndexOf('/') + 1);
                String base = game_url + "avgq/Live2d/";
                File root = new File(mCachePath, folder);
                File modelFile = new File(root, model);
                try {
                    downloadFile(base + model, modelFile);
                    JSONObject refs = new JSONObject(read(modelFile)).getJSONObject("FileReferences");
                    List<String> files = new ArrayList<>();
                    files.add(refs.getString("Moc"));
                    JSONArray textures = refs.getJSONArray("Textures");
                    for (int i = 0; i < textures.length(); i++) {
                        files.add(textures.getString(i));
                    }
                    // Motions are optional, but a missing Moc or Textures throws. The error is
                    // only logged, and modelJsonPath stays null.
                    JSONObject motions = refs.optJSONObject("Motions");
                    Iterator<String> groups = motions == null ? null : motions.keys();
                    while (groups != null && groups.hasNext()) {
                        JSONArray group = motions.getJSONArray(groups.next());
                        for (int i = 0; i < group.length(); i++) {
                            files.add(group.getJSONObject(i).getString("File"));
                        }
                    }
                    for (String name : files) {
                        fetch(base + dir + name, new File(root, dir + name));
                    }
                    // The path is set last, so a non-null value means every listed file is on
                    // disk.
                    bean.setModelJsonPath(modelFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The only test is whether the file exists; a cached file is never refreshed here.
     */
    private static void fetch(String url, File file) throws IOException {
        if (!file.exists()) {
            downloadFile(url, file);
        }
    }

    /**
     * A non-200 status throws with the code and URL before any file is touched, so an existing
     * copy is kept. The body goes to a temp file in the same folder and is then renamed over the
     * target, so readers never see a half-written file. A failed rename also throws.
     */
    public static void downloadFile(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getResponseCode() + " " + url);
        }
        file.getParentFile().mkdirs();
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException(file.getPath());
        }
    }

    /**
     * The \A delimiter makes next return the whole file. An empty file throws
     * NoSuchElementException.
     */
    public static String read(File file) throws IOException {
        return new Scanner(file, "UTF-8").useDelimiter("\\A").next();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read reports the end of the stream. Neither stream is closed here; the
        // caller owns both.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Deletion is depth-first because a folder must be empty before it can be deleted. A plain
     * file has null listFiles, so it is simply deleted, and delete results are ignored.
     */
    public static void RecursionDeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child);
            }
        }
        file.delete();
    }
}
