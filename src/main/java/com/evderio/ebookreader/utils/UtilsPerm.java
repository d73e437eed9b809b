/*
 * Permission helpers for three hosts: an Activity, a platform Fragment and an AndroidX Fragment.
 * The static methods check grants, ask whether a rationale is due and start requests.
 * PermissionRequest is a builder that stores a host, permissions, a request code and callbacks;
 * execute() then either runs onGranted at once or starts the system request. The system answers
 * through the host, which must pass its onRequestPermissionsResult call on to the same
 * PermissionRequest so the request code can be matched and a callback chosen.
 */
package com.evderio.ebookreader.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java8.util.function.Consumer;

import rx.functions.Action1;

/**
 * Utility class for centralized permissions management.
 */
public final class UtilsPerm {
    private UtilsPerm() {
    }

    public static boolean hasPermissions(Fragment fragment, String... permissions) {
        // The context comes from the fragment, so the fragment must be attached; getContext
        // returns null before that.
        Context context = fragment.getContext();
        return hasPermissions(context, permissions);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty list passes the loop and gives true; the first missing grant stops the loop
        // with false.
        for (String perm : permissions) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(androidx.fragment.app.Fragment fragment, String... permissions) {
        Context context = fragment.getContext();
        return hasPermissions(context, permissions);
    }

    public static PermissionRequest newRequest() {
        return new PermissionRequest();
    }

    public static void requestPermissionsFromActivity(Activity activity, int requestCode, String... permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissionsFromFragment(Fragment fragment, int requestCode, String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissionsFromSupportFragment(androidx.fragment.app.Fragment fragment, int requestCode, String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        // True as soon as any one permission wants an explanation; an empty list gives false.
        for (String perm : permissions) {
            if (activity.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
    public static boolean shouldShowRationale(Fragment fragment, String... permissions) {
        for (String perm : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowRationale(androidx.fragment.app.Fragment fragment, String... permissions) {
        for (String perm : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public static class PermissionRequest {
        /**
         * Default callbacks, so onGranted and onResult are never null even if the caller sets
         * none.
         */
        private static void noOp() {

        }

        private static void ignoreResult(Boolean result) {

        }

        /**
         * Only one host is used at a time: withActivity and withFragment clear the other fields,
         * and execute checks activity first.
         */
        private Activity activity;
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;
        /**
         * Empty by default, which makes hasPermissions true, so execute runs onGranted
         * immediately.
         */
        private String[] permissions = new String[0];
        private int requestCode;
        private Runnable onGranted = PermissionRequest::noOp;
        private Action1<Boolean> onResult = PermissionRequest::ignoreResult;
        /**
         * Runs deferred requests. The default runs them at once; a caller may pass one that shows
         * an explanation first and calls the Runnable later.
         */
        private Consumer<Runnable> executor = Runnable::run;

        /**
         * The fields are read when the Runnable runs, not when execute queued it, so changes to
         * the builder in between take effect.
         */
        private void requestActivityPermissions() {
            requestPermissionsFromActivity(activity, requestCode, permissions);
        }

        private void requestFragmentPermissions() {
            requestPermissionsFromFragment(fragment, requestCode, permissions);
        }

        private void requestSupportFragmentPermissions() {
            requestPermissionsFromSupportFragment(supportFragment, requestCode, permissions);
        }

        public PermissionRequest withActivity(Activity activity) {
            this.activity = activity;
            this.fragment = null;
            this.supportFragment = null;
            return this;
        }

        public PermissionRequest withFragment(androidx.fragment.app.Fragment fragment) {
            this.activity = null;
            this.fragment = null;
            this.supportFragment = fragment;
            return this;
        }

        public PermissionRequest withResultCallback(Action1<Boolean> callback) {
            this.onResult = callback;
            return this;
        }

        /**
         * Provide callback for full access, without additional permissions needed.
         * While explicitly call of callback provides more flexible: with optional permissions, user choices, etc,
         * withOnGranted() covers most cases as shortcut.
         *
         * @param onGranted Callback when all permission are granted: works only for already available or immediately granted permissions.
         */
        public PermissionRequest withOnGranted(Runnable onGranted) {
            this.onGranted = onGranted;
            return this;
        }

        /**
         * The host must call this with the codes and arrays it received. Results for any other
         * request code are ignored, so several requests can share one host as long as their codes
         * differ.
         */
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != this.requestCode) {
                // not my request
                return;
            }

            // Empty results give none = true, and any entry other than granted sets denied. For
            // example, [GRANTED, DENIED] calls onResult(false), while [GRANTED, GRANTED] runs only
            // onGranted and never onResult.
            boolean none = grantResults.length == 0;
            boolean denied = false;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    break;
                }
            }
            if (!none && !denied) {
                onGranted.run();
            } else {
                onResult.call(none);
            }
        }

        public PermissionRequest withExecutor(Consumer<Runnable> executor) {
            this.executor = executor;
            return this;
        }

        /**
         * @param permissions Permissions should be listed in manifest
         */
        public PermissionRequest withPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequest withRequestCode(int requestCode) {
            // Defaults to 0. It is the only link between execute and the later result, so each
            // live request needs its own code.
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Executes request.
         * withResultCallback or withOnGranted provides results with onRequestPermissionsResult
         *
         * @return fluent interface with all parameters
         * @see #onRequestPermissionsResult
         */
        public PermissionRequest execute() {
            // 3 modes: activity, fragment, support fragment
            if (activity != null) {
                if (!hasPermissions(activity, permissions)) {
                    if (shouldShowRationale(activity, permissions)) {
                        // When a rationale is due, the request is handed to the executor instead
                        // of being started directly.
                        executor.accept(this::requestActivityPermissions);
                    } else {
                        requestPermissionsFromActivity(activity, requestCode, permissions);
                    }
                } else {
                    onGranted.run();
                }
            } else if (fragment != null) {
                if (!hasPermissions(fragment, permissions)) {
                    if (shouldShowRationale(fragment, permissions)) {
                        executor.accept(this::requestFragmentPermissions);
                    } else {
                        requestPermissionsFromFragment(fragment, requestCode, permissions);
                    }
                } else {
                    onGranted.run();
                }
            } else if (supportFragment != null) {
                if (!hasPermissions(supportFragment, permissions)) {
                    if (shouldShowRationale(supportFragment, permissions)) {
                        executor.accept(this::requestSupportFragmentPermissions);
                    } else {
                        requestPermissionsFromSupportFragment(supportFragment, requestCode, permissions);
                    }
                } else {
                    onGranted.run();
                }
            } else {
                // Reached when no host was set with withActivity or withFragment before execute.
                throw new IllegalStateException("Either activity or fragment should be set");
            }
            return this;
        }
    }
}
