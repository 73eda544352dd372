package com.ixnotec.dragon.toolkit.cloudservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import cloudgateway.CloudGateway;

/** Cloud services on the gateway stand-in, and waiting for them. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    public static ContextOem context() {
        return new ContextOem(RuntimeEnvironment.getApplication());
    }

    /** A config with an app key for the gateway stand-in. */
    public static CloudConfig.Builder appKeyConfig() {
        return new CloudConfig.Builder(CloudGateway.host(), CloudGateway.start(), "test-nmaid", new byte[]{1, 2, 3},
                AudioType.SPEEX_WB, AudioType.SPEEX_WB);
    }

    public static CloudServices cloud() {
        return CloudServices.createCloudServices(context(), appKeyConfig().setDeviceId("device").build());
    }

    /** Runs the main looper (its clock too) until the condition holds; fails after 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
