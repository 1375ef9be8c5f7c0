package net.valnevio.fleex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The device's part of a run under Robolectric. */
public final class Device {

    private Device() {
    }

    /** Play services' advertising-ID service answers the kit's bind, as on a device that has it. */
    public static void withPlayServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AdvertisingIdService.ACTION).setPackage(AdvertisingIdService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(AdvertisingIdService.PACKAGE, "AdvertisingIdService"), new AdvertisingIdService());
    }

    /** Runs the main looper, as the kit's threads post to it, until the condition holds or 20 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(message));
    }
}
