package com.meizu.wifiadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.host.ShadowLinkByType;
import com.meizu.wifiadmin.service.DepthCheckService;
import com.meizu.wifiadmin.service.HandleApService;
import com.meizu.wifiadmin.service.ValidNetworkUpdateService;
import com.meizu.wifiadmin.ui.activity.WizardActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;
import standin.server.PluginServer;
import standin.server.SpeedTestServer;

/**
 * The start (README): Robolectric has made the manifest's Application; this starts the plugin's
 * server stand-in, feeds the device's Wi-Fi from -Dstart.wifi (default stubs/device/wifi.json),
 * launches the launcher intent or the action in -Dstart.action, then every activity the app
 * starts, with HandleApService hosted for the list screen's bind, and shows the screen on top:
 * its visible texts on stdout and a screenshot in target/start.png. On a first run from the
 * launcher the wizard comes first: it is shown (target/start-wizard.png), agreed to and started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLinkByType.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServer.start();
        PluginServer.start();
        SpeedTestServer.start();
        DeviceWifi.feed(app, new File(System.getProperty("start.wifi", "stubs/device/wifi.json")));
        String action = System.getProperty("start.action", "");
        Intent intent = action.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(action);
        Launcher launcher = new Launcher();
        launcher.hostService(HandleApService.class);
        launcher.hostService(DepthCheckService.class);
        launcher.hostService(ValidNetworkUpdateService.class);
        launcher.launch(intent);
        Activity top = settle(launcher);
        if (action.isEmpty() && top instanceof WizardActivity) {
            // First run from the launcher: the user agrees and starts, and the list opens.
            show(top, "target/start-wizard.png");
            top.findViewById(R.id.wa_protocol_checkbox).performClick();
            top.findViewById(R.id.wa_launch_bt).performClick();
            top = settle(launcher);
        }
        if (top == null) {
            System.out.println("No screen left open.");
            return;
        }
        show(top, "target/start.png");
    }

    /** Lets the app run for -Dstart.settle milliseconds (default 8000, time for a depth check to end), the device's clock keeping pace: looper, started screens and services. */
    private static Activity settle(Launcher launcher) throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("start.settle", 8000);
        Activity top = launcher.launchStarted();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            top = launcher.launchStarted();
        }
        return top;
    }

    private static void show(Activity top, String file) throws IOException {
        View decor = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // View animations start on the first frame drawn, and here no frame clock moves them on:
        // draw one, put them past their end as the device would have by now, draw one more (they
        // end in their final state, their listeners told), then draw the shot.
        decor.draw(new Canvas(bitmap));
        endAnimations(decor);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        File png = new File(file);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void endAnimations(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // over by any drawing time (a draw outside a frame is at time 0), repeats dropped:
            // one that fills after keeps its last frame, others let the view go
            animation.setRepeatCount(0);
            animation.setStartTime(-animation.getStartOffset() - animation.getDuration() - 1);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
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
