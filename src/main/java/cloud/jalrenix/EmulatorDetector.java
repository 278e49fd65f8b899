/*
 * Holds fixed lists of file paths, driver names, system properties and package names, plus a
 * helper that reports whether any listed file exists. checkFiles walks one list in order and stops
 * at the first path that exists. log writes only when isDebug is set, so detections stay silent by
 * default. The constructor fills the package list, so every instance starts with the same three
 * names.
 */
package cloud.jalrenix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The file, driver, property and package lists the connection checks to tell an emulator from a
 * device (it only picks the first word of the User-Agent).
 */
public class EmulatorDetector {

    public static final String[] GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};

    /**
     * Bare names without a directory, here and in NOX_FILES and X86_FILES, are resolved by File
     * against the process's working directory.
     */
    public static final String[] ANDY_FILES = {"fstab.andy", "ueventd.andy.rc"};

    public static final String[] NOX_FILES = {"fstab.nox", "init.nox.rc", "ueventd.nox.rc"};

    public static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};

    public static final String[] X86_FILES = {"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc",
            "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"};

    public static final String[] QEMU_DRIVERS = {"goldfish"};

    /** System properties; a null value means the property only has to be present. */
    public static final KeyValue[] PROPERTIES = {
            new KeyValue("init.svc.qemud", null),
            new KeyValue("init.svc.qemu-props", null),
            new KeyValue("qemu.hw.mainkeys", null),
            new KeyValue("qemu.sf.fake_camera", null),
            new KeyValue("qemu.sf.lcd_density", null),
            new KeyValue("ro.bootloader", "unknown"),
            new KeyValue("ro.bootmode", "unknown"),
            new KeyValue("ro.hardware", "goldfish"),
            new KeyValue("ro.kernel.android.qemud", null),
            new KeyValue("ro.kernel.qemu.gles", null),
            new KeyValue("ro.kernel.qemu", "1"),
            new KeyValue("ro.product.device", "generic"),
            new KeyValue("ro.product.model", "sdk"),
            new KeyValue("ro.product.name", "sdk"),
            new KeyValue("ro.serialno", null)
    };

    /**
     * This is false by default, so log does nothing until a caller sets it.
     */
    public boolean isDebug;

    public Context context;

    /** Packages installed only on emulators. */
    public Collection<String> packageNames = new ArrayList<>();

    public EmulatorDetector(Context context) {
        this.context = context;
        packageNames.add("com.google.android.launcher.layouts.genymotion");
        packageNames.add("com.bluestacks");
        packageNames.add("com.bignox.app");
    }

    public void log(String message) {
        if (isDebug) {
            Log.d(getClass().getName(), message);
        }
    }

    /** Whether any of the files exists. */
    public boolean checkFiles(String[] files, String type) {
        for (String file : files) {
            if (new File(file).exists()) {
                // The type argument only labels the log line and does not change the result.
                log("Check " + type + " is detected");
                return true;
            }
        }
        // An empty array also ends here, and nothing is logged.
        return false;
    }

}
