package com.telledex.android.mdm.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telledex.android.mdm.EnrolledDeviceTest;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.telledex.android.mdm.controller.policycontrol.PolicyReceiver;

import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves jobs from the stand-in server, starts the poll as the polling alarm does and collects the
 * step results the server received.
 */
public abstract class JobTest extends EnrolledDeviceTest {

    private int jobs;
    private String lastStep;

    /** One job step; single quotes in the rest stand for double quotes. */
    protected static String step(String type, String id, String rest) {
        return ("{'__type':'" + type + "','JobStepId':'" + id + "'" + (rest.isEmpty() ? "" : "," + rest) + "}").replace('\'', '"');
    }

    /** Serves a job with these steps and starts a poll. */
    protected void start(String... steps) throws Exception {
        String id = "J" + (++jobs);
        serve(id + ".json", "{\"JobInstanceId\":\"" + id + "\",\"JobSteps\":[" + String.join(",", steps) + "]}");
        lastStep = JsonParser.parseString(steps[steps.length - 1]).getAsJsonObject().get("JobStepId").getAsString();
        awaitJobsEnd();
        host.fireAlarms();
    }

    /** Runs a job and returns the step results the server received for it, by step id. */
    protected Map<String, JsonObject> run(String... steps) throws Exception {
        start(steps);
        return results();
    }

    /** Waits until the job has ended (its last step or a failed step reported) and returns its step results. */
    protected Map<String, JsonObject> results() throws Exception {
        final String job = "J" + jobs;
        final Map<String, JsonObject> results = new HashMap<>();
        host.until(() -> {
            results.clear();
            boolean ended = false;
            for (String transfer : server.received("transferExecutionStates")) {
                for (JsonElement element : JsonParser.parseString(transfer).getAsJsonArray()) {
                    JsonObject result = element.getAsJsonObject();
                    if (job.equals(result.get("JobInstanceId").getAsString())) {
                        results.put(result.get("JobStepInstanceId").getAsString(), result);
                        ended |= !result.get("IsSucceeded").getAsBoolean() || lastStep.equals(result.get("JobStepInstanceId").getAsString());
                    }
                }
            }
            return ended;
        }, 60000);
        return results;
    }

    /** The error code a step result carries (0 when it carries none). */
    protected static int code(JsonObject result) {
        JsonObject post = result.getAsJsonObject("PostResult");
        return post == null || !post.has("ErrorCodeForStep") ? 0 : post.get("ErrorCodeForStep").getAsInt();
    }

    protected static String detail(JsonObject result) {
        return result.getAsJsonObject("PostResult").get("DetailedError").getAsString();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T awaitScreen(final Class<T> screen) {
        host.until(() -> screen.isInstance(host.current()), 30000);
        return (T) host.current();
    }

    /** Taps the view that shows this text, as the person does. */
    protected void tap(Activity screen, int text) {
        assertTrue(host.screen(), tap(screen.getWindow().getDecorView(), screen.getString(text)));
        host.settle();
    }

    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    protected DevicePolicyManager dpm() {
        return (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected ShadowDevicePolicyManager device() {
        return shadowOf(dpm());
    }

    protected ComponentName admin() {
        return new ComponentName(host.app, PolicyReceiver.class);
    }

    protected PreferenceEdit settings() {
        return PreferenceEdit.getInstance(host.app);
    }
}
