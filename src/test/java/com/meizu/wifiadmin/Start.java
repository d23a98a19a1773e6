package com.meizu.wifiadmin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;

/**
 * The start (README): Robolectric has made the manifest's Application; this feeds the device's
 * Wi-Fi from -Dstart.wifi (default stubs/device/wifi.json), launches the launcher intent or the
 * action in -Dstart.action, then every activity the app starts, and shows the screen on top:
 * its visible texts on stdout and a screenshot in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServer.start();
        DeviceWifi.feed(app, new File(System.getProperty("start.wifi", "stubs/device/wifi.json")));
        String action = System.getProperty("start.action", "");
        Intent intent = action.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(action);
        Launcher launcher = new Launcher();
        launcher.launch(intent);
        Activity top = launcher.launchStarted();
        if (top == null) {
            System.out.println("No screen left open.");
            return;
        }
        View decor = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (mark.length() > 0 || tv.getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)")
                        + ": " + mark + tv.getText());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
