/*
 * Runs the host from the command line: main passes its arguments through a system property, runs
 * the single test under JUnit with Robolectric, prints failure traces and exits 0 on success or 1
 * on failure. start reads the arguments in order: --installed and --result change state for the
 * calls after them, and anything else takes three arguments as one call. Before a feature call, a
 * src that names an existing file is registered as a video track. After each call it prints a new
 * toast, started intents, answered requests and the module's answers.
 */
package com.example.host;

import android.content.Intent;

import com.alibaba.fastjson.JSON;

import io.dcloud.common.DHInterface.IFeature;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The start: Robolectric starts the app from its manifest, then the host calls the plug-ins on one page.
 * Arguments: [--installed PACKAGE] [--result CODE] MODULE_OR_FEATURE METHOD JSON, each as often as wanted.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    public static void main(String[] args) {
        // Robolectric's sandbox loads its own copy of this class: the arguments go over in a property.
        System.setProperty("host.args", String.join("\n", args));
        org.junit.runner.Result result = new JUnitCore().run(HostStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // With no property the split gives one empty string, and the loop does not run.
        String[] args = System.getProperty("host.args", "").split("\n");
        Host host = new Host();
        int resultCode = -1; // RESULT_OK
        // The condition checks only that one more argument follows: a trailing lone argument is
        // ignored, and a call with fewer than three remaining arguments throws
        // ArrayIndexOutOfBoundsException and fails the run.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--installed".equals(args[i])) {
                host.install(args[++i]);
            } else if ("--result".equals(args[i])) {
                // The code holds for every later call until the next --result.
                resultCode = Integer.parseInt(args[++i]);
            } else {
                String name = args[i], method = args[++i], json = args[++i];
                System.out.println("call: " + name + "." + method + " " + json);
                // The toast count is taken before the call, so only a toast shown during this call
                // is printed, and then only the latest one.
                int toasts = ShadowToast.shownToastCount();
                List<Object> answers = List.of();
                if (host.plugin(name) instanceof IFeature) {
                    // The src is resolved like the host's paths: a file: URL becomes its path, and
                    // a relative name resolves under the files folder.
                    String src = json.contains("\"src\"") ? JSON.parseObject(json).getString("src") : null;
                    File file = src == null ? null : new File(host.convert2AbsFullPath(src));
                    if (file != null && file.isFile()) {
                        Host.registerVideo(file.getPath());
                        System.out.println("registered " + file + " as one video track");
                    }
                    // Prints null when no script arrives within 60 s.
                    System.out.println("callback: " + host.callFeature(name, method, json));
                } else {
                    answers = host.callModule(name, method, json);
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                for (Intent intent : host.startedActivities()) {
                    System.out.println("intent: " + intent + " extras=" + intent.getExtras());
                }
                // Each request with a non-negative code gets the current result code and an empty
                // Intent.
                for (IntentForResult request : host.answerResults(resultCode, new Intent())) {
                    System.out.println("answered request " + request.requestCode + " with result " + resultCode);
                }
                // Module answers are printed last, after intents and results, so answers given
                // during result handling appear too.
                answers.forEach(answer -> System.out.println("callback: " + JSON.toJSONString(answer)));
            }
        }
    }
}
