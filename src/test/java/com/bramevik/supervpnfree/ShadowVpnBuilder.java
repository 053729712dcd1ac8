package com.bramevik.supervpnfree;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's TUN device for tests: the platform's String overloads do not link on the host and
 * its establish() gives nothing. Addresses are parsed here, allowed apps recorded, and establish()
 * hands out one end of a pipe.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile List<String> lastAllowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> allowed = new ArrayList<>();

    /** The apps allowed by the builder that last established a tunnel. */
    public static List<String> lastAllowedApplications() {
        return lastAllowed;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(parse(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastAllowed = new ArrayList<>(allowed);
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return new ParcelFileDescriptor(pipe[0]) {
            @Override
            public int detachFd() {
                // as on the device, the caller owns the raw descriptor from here on: a descriptor
                // of its own that no Java object holds, so nothing here closes it again
                try (FileInputStream device = new FileInputStream("/dev/null")) {
                    FileDescriptor fd = device.getFD();
                    Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
                    Field field = FileDescriptor.class.getDeclaredField("fd");
                    unregister.setAccessible(true);
                    field.setAccessible(true);
                    unregister.invoke(fd);
                    int raw = field.getInt(fd);
                    field.setInt(fd, -1);
                    return raw;
                } catch (IOException | ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
