package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends Pupil {
    private final String[] error = new String[2];

    private ApiClient.Callback failure() {
        return new ApiClient.Callback() {
            @Override public void success(JSONObject response) { error[0] = "success"; }
            @Override public void error(String message, int status) { error[0] = message; error[1] = String.valueOf(status); }
        };
    }

    @Test public void serverMessageAndStatusReachTheCaller() {
        new ApiClient(RuntimeEnvironment.getApplication()).get("news", failure());
        waitFor(() -> error[0] != null);
        assertEquals("انتهت جلستك، سجّل الدخول من جديد.", error[0]);
        assertEquals("401", error[1]);
    }

    @Test public void noConnectionIsStatusZero() {
        server.stop();
        new ApiClient(RuntimeEnvironment.getApplication()).get("news", failure());
        waitFor(() -> error[0] != null);
        assertTrue(error[0], error[0].startsWith("تعذر الاتصال بالخادم"));
        assertEquals("0", error[1]);
    }

    @Test public void downloadKeepsTheCookieAndReportsTheBareType() throws Exception {
        signIn();
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        String[] got = new String[2];
        api.download(RuntimeEnvironment.getApplication(), server.base() + "files/questions.txt", "q.txt", new ApiClient.DownloadCallback() {
            @Override public void success(File file, String mime) { got[0] = file.getName(); got[1] = mime; }
            @Override public void error(String message) { got[0] = message; }
        });
        waitFor(() -> got[0] != null);
        assertEquals("q.txt", got[0]);
        assertEquals("text/plain", got[1]);

        boolean[] out = {false};
        api.logout(new ApiClient.Callback() {
            @Override public void success(JSONObject response) { out[0] = true; }
            @Override public void error(String message, int status) { out[0] = true; }
        });
        waitFor(() -> out[0]);
        assertEquals("", api.sessionCookie());
        api.download(RuntimeEnvironment.getApplication(), server.base() + "files/questions.txt", "q.txt", new ApiClient.DownloadCallback() {
            @Override public void success(File file, String mime) { error[0] = "success"; }
            @Override public void error(String message) { error[0] = message; }
        });
        waitFor(() -> error[0] != null);
        assertEquals("انتهت جلستك، سجّل الدخول من جديد.", error[0]);
    }
}
