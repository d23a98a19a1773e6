package com.meizu.wifiadmin.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateControllerTest {

    @Test
    public void initSessionStateTellsObserversTheCurrentNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(net).setExtraInfo("\"Home\"");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        java.lang.reflect.Field instance = StateController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StateController controller = StateController.getInstance(app);
        List<Integer> events = new ArrayList<>();
        controller.registerObserver(events::add, 4);
        controller.initSessionState();
        assertEquals(List.of(4), events);
    }
}
