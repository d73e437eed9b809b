package com.evderio.ebookreader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.Scanner;

import java8.util.Optional;

import org.apache.commons.io.FileUtils;

/**
 * Loads native libraries. When the system lookup fails, it loads copies taken from
 * assets/libs/<arch> into the app files dir.
 */
public class NativeLibs {

    private static final String separator = File.separator;

    /**
     * Deploys native libs.
     *
     * @param context Context
     * @param arch    Architecture which libs must be deployed
     * @return <code>true</code> if success deployment, otherwise - <code>false</code>
     */
    private static boolean deployLibs(Context context, String arch) {
        final AssetManager assetManager = context.getResources().getAssets();
        final String assetsFolderPath = "libs" + separator + arch;
        try {
            // An absent or empty asset folder switches to the fallback arch. The result then
            // depends only on that deployment.
            final String[] files = assetManager.list(assetsFolderPath);
            if (files == null || files.length == 0) {
                return findFallbackArch(arch)
                        .map(fallbackArch -> deployFallback(context, fallbackArch))
                        .orElse(false);
            }

            for (String file : files) {
                final String assetsFilePath = assetsFolderPath + separator + file;
                final String destFilePath = getLibsDir(context).getAbsolutePath() +
                        separator + arch + separator + file;

                final InputStream in = assetManager.open(assetsFilePath);
                final File destFile = new File(destFilePath);
                FileUtils.copyInputStreamToFile(in, destFile);
            }

            return true;
        } catch (IOException e) {
            SLog.rootLog.warnThrowableFormat(e, "Cannot deploy native libs for arch %s", arch);
        }

        return false;
    }

    /**
     * Maps x86-like ABIs such as x86_64 to x86, and arm ABIs such as armv7l to armeabi. x86 and
     * armeabi themselves get no fallback, which ends the recursion.
     */
    private static Optional<String> findFallbackArch(String arch) {
        if (arch.contains("86")
                && !arch.equals("x86")) {
            return Optional.of("x86");
        }
        if (arch.contains("arm")
                && !arch.equals("armeabi")) {
            return Optional.of("armeabi");
        }
        return Optional.empty();
    }

    /**
     * -1 means no version is recorded, so any real versionCode differs from it and triggers a
     * redeploy.
     */
    public static int getInstalledVersion(Context context) {
        File versionFile = new File(getLibsDir(context), "appversion");
        if (!versionFile.exists()) {
            return -1;
        }
        int version;
        try {
            Scanner scanner = new Scanner(versionFile);
            try {
                version = scanner.nextInt();
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException | NoSuchElementException e) {
            version = -1;
        }
        return version;
    }

    /**
     * App internal files dir. It holds the appversion file and one subfolder per arch.
     */
    public static File getLibsDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Try to deploy native libs.
     * Used to handle fallback arch loading.
     *
     * @param context Context
     * @param arch    Architecture name (ABI) e.g x86
     * @return <code>true</code> if libs has been deployed, otherwise - <code>false</code>
     */
    private static Boolean deployFallback(Context context, String arch) {
        return deployLibs(context, arch);
    }

    /**
     * Try to load native library for fallback architecture.
     *
     * @param context     Context
     * @param libraryName Library name
     * @param arch        Fallback architecture name
     * @return <code>true</code> if lib is loaded, otherwise - <code>false</code>
     */
    private static Boolean loadFallback(Context context, String libraryName, String arch) {
        return loadLibraryForArch(context, arch, libraryName);
    }

    /**
     * Try to deploy and load specific native library.
     *
     * @param context  Context
     * @param libraryName Library name
     */
    public static void loadLibrary(Context context, String libraryName) {
        try {
            // The normal system lookup comes first. Copied files are used only after
            // UnsatisfiedLinkError.
            System.loadLibrary(libraryName);
        }
        catch (UnsatisfiedLinkError e) {
            SLog.logException(e);

            // The os.arch value names the asset subfolder and the target folder.
            final String arch = System.getProperty("os.arch");
            boolean libLoaded = loadLibraryForArch(context, arch, libraryName);

            // Throws instead of returning, so a missing library stops the caller at once.
            if (!libLoaded) {
                throw new IllegalStateException("Cannot load '" + libraryName
                        + "' library for '" + arch + "' arch.");
            }

        }
    }

    /**
     * Load library by architecture.
     *
     * @param context     Context
     * @param arch        Architecture name (ABI) e.g x86
     * @param libraryName Library name
     * @return <code>true</code> if loaded, otherwise - <code>false</code>
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private static boolean loadLibraryForArch(Context context, String arch, String libraryName) {
        try {
            // An empty arch throws IllegalStateException out of this method. Only
            // NameNotFoundException and UnsatisfiedLinkError lead to the fallback.
            if (TextUtils.isEmpty(arch))
                throw new IllegalStateException("Arch " + arch + " is not supported.");

            int currVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int prevVersion = getInstalledVersion(context);
            // Files are copied again only when the installed versionCode differs from the recorded
            // one, for example 42 installed over 41. The new version is recorded only when the copy succeeds.
            if (currVersion != prevVersion) {
                if (deployLibs(context, arch)) {
                    saveVersion(context, currVersion);
                }
            }

            String libPath = getLibsDir(context).getAbsolutePath()
                    + separator + arch + separator + "lib" + libraryName + ".so";
            // If this load fails, the catch below tries the fallback arch. When arch had no
            // assets, deployLibs above already copied the fallback files and saved the version, so
            // that load finds them without copying again.
            System.load(libPath);

            return true;
        } catch (PackageManager.NameNotFoundException | UnsatisfiedLinkError e) {
            // There is no libs found for current architecture.
            // Try to load fallback architecture.
            return findFallbackArch(arch)
                    .map(fallbackArch -> loadFallback(context, libraryName, fallbackArch))
                    .orElse(false);
        }
    }

    /**
     * A failed write is ignored. The next load then finds no version and deploys again.
     */
    private static void saveVersion(Context context, int version) {
        File versionFile = new File(getLibsDir(context), "appversion");
        try {
            PrintWriter pw = new PrintWriter(versionFile);
            pw.print(version);
            pw.close();
        } catch (FileNotFoundException ignored) {
        }
    }
}
