/*
 * The start (not a test): mvn -q test-compile exec:java@start. Robolectric is the Android host here.
 * It starts the licence-server stand-in, points cert.server at it, opens the manifest's launcher
 * activity, prints which panel shows with the fields and the result message, saves the window as
 * target/start.png, then presses Enter with a valid serial and prints the stand-in's answer.
 */
package com.syrodor.eyecastprov2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodor.digifit.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import licenseserver.LicenseServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes views draw real pixels, which the saved PNG needs; the runner gives
 * this class an Android environment even when it is started from main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Entry point for the exec run: hands this class to runOnHost.
     */
    public static void main(String[] args) throws Exception {
        runOnHost(StartApp.class);
    }

    /** Runs a Robolectric-annotated class; exits 1 when it fails. */
    static void runOnHost(Class<?> run) throws InterruptedException {
        // Robolectric keeps a main thread of its own alive: the run goes on a daemon thread.
        Result[] result = new Result[1];
        // A one-element array carries the JUnit result out of the lambda.
        Thread runner = new Thread(() -> result[0] = JUnitCore.runClasses(run));
        runner.setDaemon(true);
        runner.start();
        // Waits for the run to finish before reading the result.
        runner.join();
        for (Failure failure : result[0].getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 on any failure; on success, main simply returns.
        if (!result[0].wasSuccessful()) {
            System.exit(1);
        }
    }

    @Test
    public void start() throws Exception {
        // The server is started and cert.server set before the activity is built; finally stops
        // the server even if a step fails.
        LicenseServer server = new LicenseServer(0);
        System.setProperty("cert.server", server.address());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // The launcher activity is found the way a home screen would find it, by resolving a
            // MAIN/LAUNCHER intent limited to this package, and is then loaded by name.
            ActivityInfo info = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(info.packageName, info.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity, "Started " + info.name);

            View window = activity.getWindow().getDecorView();
            // The decor view has its size from setup(), so the bitmap matches the window.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Window saved as target/start.png");

            ((EditText) activity.findViewById(R.id.etSerialNumber)).setText("VT01-55E9-F267-4576");
            activity.findViewById(R.id.btnEnter).performClick();
            // Waits until the server has the form and the progress dialog has closed, so the
            // printed result is the server's answer.
            MainLooper.idleUntil(() -> server.lastForm() != null && !ShadowDialog.getLatestDialog().isShowing());
            print(activity, "After Enter with serial VT01-55E9-F267-4576");
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity, String when) {
        boolean main = activity.findViewById(R.id.rlMainUI).getVisibility() == View.VISIBLE;
        boolean sign = activity.findViewById(R.id.rlSignDialog).getVisibility() == View.VISIBLE;
        TextView result = activity.findViewById(R.id.tvResult);
        // The main panel is checked first; if neither panel shows, "no panel" is printed.
        System.out.println(when + ": " + (main ? "main panel" : sign ? "sign-in panel" : "no panel") + " shows");
        System.out.println("  user code: '" + ((TextView) activity.findViewById(R.id.etUserCode)).getText()
                + "', serial: '" + ((TextView) activity.findViewById(R.id.etSerialNumber)).getText() + "'");
        // The colour is printed without alpha, so red 0xFFFF0000 prints as FF0000; newlines are
        // flattened to keep the message on one line.
        System.out.println(String.format("  result (#%06X): %s",
                result.getCurrentTextColor() & 0xFFFFFF, result.getText().toString().replace("\n", " ")));
    }
}
