package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evleto.svphone.VBSRVResolver.VBSRVResolverResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import harness.Host;
import harness.World;

/**
 * Discovery: two clients bound to VBSRVResolver as the app binds it (the Discover page and
 * PhoneService) both get the base's name, address and the Wi-Fi SSID.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final List<VBSRVResolverResult> mResults = new CopyOnWriteArrayList<>();

    @Test
    public void resolverReportsTheBaseToEveryClient() throws Exception {
        bindAndStart();
        bindAndStart();
        Host.idle(200);
        World.start(); // the base appears on the home Wi-Fi
        Host.waitFor(() -> mResults.size() == 2);
        for (VBSRVResolverResult result : mResults) {
            assertEquals(World.base.name(), result.name());
            assertEquals(World.base.ip(), result.ipaddr());
            assertEquals("\"" + World.HOME_SSID + "\"", result.ssid());
        }
        World.stop();
    }

    /** Binds the resolver and sends it START with a reply address, as VBSettingsDiscover does. */
    private void bindAndStart() {
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            mResults.add(VBSRVResolver.unmarshalMsg(msg));
            return true;
        }));
        Host.app().bindService(new Intent(Host.app(), VBSRVResolver.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Message start = Message.obtain(null, VBSRVResolver.VBSRV_MSG_START);
                start.replyTo = replies;
                try {
                    new Messenger(service).send(start);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
