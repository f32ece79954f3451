/*
 * Acts as the uni-app runtime under Robolectric: one set-up Activity serves as webview, frame view
 * and app at once. The constructor reads plugin names and class names from two assets into one
 * map, and plugin() creates each named plugin by reflection once per Host, giving a UniModule its
 * SDK instance first. callModule collects the callback's answers in a list; callFeature waits for
 * a script handed to executeScript. install, startedActivities and answerResults work on
 * Robolectric's package manager and started-intent queues.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The uni-app host's part under Robolectric: one page in a host activity, and the plug-ins that the assets register.
 */
public class Host implements IWebview, IFrameView, IApp {
    /**
     * setup() takes the activity through create, start and resume, so modules get a live activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A blocking queue lets executeScript be called from any thread while callFeature waits;
     * scripts are taken in the order they arrive.
     */
    private final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
    /**
     * Maps plugin name to class name; the XML features are put after the JSON modules, so a name
     * found in both maps to the feature's class.
     */
    private final Map<String, String> registered = new HashMap<>();
    /**
     * Instances are kept per Host, so two Host objects have separate instances of the same plugin.
     */
    private final Map<String, Object> plugins = new HashMap<>();
    /**
     * Counts callFeature calls to build callback ids "cb1", "cb2" and so on.
     */
    private int callbackIds;

    public Host() throws Exception {
        String modules = new String(activity.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8);
        // Expects {"nativePlugins":[{"plugins":[{"name":…,"class":…}]}]}.
        for (Object group : JSON.parseObject(modules).getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                registered.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
            }
        }
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(activity.getAssets().open("data/dcloud_properties.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            // Takes the name and value attributes of each <feature> element.
            registered.put(((Element) features.item(i)).getAttribute("name"), ((Element) features.item(i)).getAttribute("value"));
        }
    }

    public Object plugin(String name) throws Exception {
        if (!plugins.containsKey(name)) {
            // Needs a public no-argument constructor; a name that was never registered gives
            // Class.forName(null), which throws NullPointerException.
            Object plugin = Class.forName(registered.get(name)).getConstructor().newInstance();
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).mUniSDKInstance = new UniSDKInstance(activity);
                ((UniModule) plugin).onActivityCreate();
            }
            plugins.put(name, plugin);
        }
        return plugins.get(name);
    }

    /** Returns what the callback gets. */
    public List<Object> callModule(String name, String method, String json) throws Exception {
        // The method must be public and take (JSONObject, UniJSCallback), or getMethod throws
        // NoSuchMethodException; it must also carry @UniJSMethod.
        Method target = plugin(name).getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
        if (!target.isAnnotationPresent(UniJSMethod.class)) {
            throw new NoSuchMethodException(method);
        }
        List<Object> answers = new ArrayList<>();
        // Each callback answer is added to the list, and the list is returned once invoke returns,
        // so it holds the answers given so far; later answers still reach the same list, as
        // TwittermoTest relies on.
        target.invoke(plugin(name), JSON.parseObject(json), (UniJSCallback) answers::add);
        return answers;
    }

    /** Returns the callback's script. */
    public String callFeature(String name, String action, String json) throws Exception {
        ((IFeature) plugin(name)).execute(this, action, new String[] {json, "cb" + ++callbackIds});
        // The feature gets the JSON and a callback id, e.g. "cb1" for the first call. poll returns
        // the oldest script not yet taken, which could come from an earlier call, or null after 60
        // s without one.
        return scripts.poll(60, TimeUnit.SECONDS);
    }

    @Override
    public IApp obtainApp() {
        // The same object serves as app and frame view.
        return this;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public String obtainFullUrl() {
        // The page is files/www/index.html as a file: URL.
        return Uri.fromFile(new File(activity.getFilesDir(), "www/index.html")).toString();
    }

    @Override
    public void executeScript(String script) {
        scripts.add(script);
    }

    @Override
    public String obtainAppTempPath() {
        // The temp folder is cache/temp; it is not created here.
        return new File(activity.getCacheDir(), "temp").getPath();
    }

    @Override
    public String convert2AbsFullPath(String path) {
        return path.startsWith("file:") ? Uri.parse(path).getPath() : convert2WebviewFullPath(null, path);
    }

    @Override
    public String convert2WebviewFullPath(String webviewUrl, String path) {
        // Relative paths resolve against the files folder, so "in.mp4" gives <filesDir>/in.mp4;
        // absolute paths and file: URLs come back unchanged.
        return path.startsWith("file:") || path.startsWith("/") ? path : new File(activity.getFilesDir(), path).getPath();
    }

    /** Robolectric cannot read MP4: the file's bytes become one plain video track. */
    public static void registerVideo(String path) throws Exception {
        // Every registered file is described as 320×240 AVC, whatever its bytes.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(Paths.get(path)));
    }

    public void install(String packageName) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main); // installs the package too
        // A MAIN/LAUNCHER filter lets a query for the package's launcher activity find it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    public List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes the newest intent first, so inserting each at index 0
        // gives start order, oldest first; the queue is emptied, so a later call returns only
        // intents started after this one.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    /** Forwards a result for each activity started for result to every module, as the host does. */
    public List<IntentForResult> answerResults(int resultCode, Intent data) {
        List<IntentForResult> requests = new ArrayList<>();
        for (IntentForResult request; (request = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (request.requestCode >= 0) { // startActivity leaves -1: no result
                requests.add(request);
                // Each result goes to every module created on this Host, whatever its request
                // code; modules not yet created get nothing.
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniModule) {
                        ((UniModule) plugin).onActivityResult(request.requestCode, resultCode, data);
                    }
                }
            }
        }
        return requests;
    }
}
