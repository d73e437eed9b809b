/*
 * Synthetic root listing the device's storage locations as AndroidFSNode entries, which are
 * collected once in the constructor. From API R onward it takes the volumes from StorageManager
 * and labels each one Device, USB or Removable. Older versions add primary external storage as
 * Device, probe fixed paths and scan /storage. AndroidFSProvider uses the list for root listing
 * and for parent lookups through findParent and containsNode.
 */
package com.evderio.ebookreader.clouds.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.RequiresApi;

import com.evderio.ebookreader.clouds.virtualfs.FSNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

public class AndroidRootFSNode implements FSNode {

    /**
     * Filled only in the constructor; getNodes hands out this list itself, so a caller's changes
     * show up here.
     */
    private final List<AndroidFSNode> nodes = new ArrayList();

    public AndroidRootFSNode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getStorageVolumes(context).forEach(this::addVolume);
        } else {
            // Names and folders of storages differ between devices, so several known locations are probed.
            nodes.add(new AndroidFSNode(Environment.getExternalStorageDirectory(), "Device"));
            // Paths that are missing or not directories are dropped by addNode.
            addPath(nodes, "/extSdCard");
            addPath(nodes, "/Removable/MicroSD");

            // listFiles returns null when /storage is absent or unreadable, and only then is
            // /storage/external_SD probed.
            final File[] files = new File("/storage").listFiles();

            if (files == null) {
                addPath(nodes, "/storage/external_SD");
            } else {
                for (File f : files) {
                    if (f != null) {
                        String siblingFolder = f.getName();

                        // Skips the emulated and self entries and any entry starting with sdcard,
                        // so a folder such as /storage/usbotg goes on to addNode.
                        boolean isNotInternal = !siblingFolder.equals("emulated") && !siblingFolder.equals("self");
                        boolean isNotRemovableStorageAccessFramework = !siblingFolder.startsWith("sdcard");

                        if (isNotInternal && isNotRemovableStorageAccessFramework) {
                            addNode(nodes, f);
                        }
                    }
                }
            }
        }
    }

    private static void addNode(List<AndroidFSNode> nodes, File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            // A name starting with usb in any case becomes USB only when it is readable and
            // non-empty, so an empty or unreadable usb folder is left out; any other existing
            // directory becomes Removable.
            if (dir.getName().toLowerCase().startsWith("usb")) {
                if (dir.canRead()) {
                    final File[] list = dir.listFiles();
                    if (list != null && list.length > 0) {
                        nodes.add(new AndroidFSNode(dir, "USB"));
                    }
                }
            } else {
                nodes.add(new AndroidFSNode(dir, "Removable"));
            }
        }
    }

    private static void addPath(List<AndroidFSNode> nodes, String path) {
        addNode(nodes, new File(path));
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void addVolume(StorageVolume volume) {
        final File dir = volume.getDirectory();
        final String title = getVolumeLabel(volume);

        // getDirectory can return null, for example for an unmounted volume, and such volumes are
        // skipped.
        if (dir != null) {
            nodes.add(new AndroidFSNode(dir, title));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private List<StorageVolume> getStorageVolumes(Context context) {
        final StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return manager.getStorageVolumes();
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private String getVolumeLabel(StorageVolume volume) {
        // Emulated volumes are Device; others are USB when their MediaStore volume name contains
        // usb in any case, and Removable otherwise.
        return volume.isEmulated() ? "Device" :
                    (volume.getMediaStoreVolumeName() != null &&
                    volume.getMediaStoreVolumeName().toLowerCase(Locale.ROOT).contains("usb")) ?
                            "USB" : "Removable";
    }

    @Override
    public Optional<String> getIcon() {
        return Optional.empty();
    }

    @Override
    public Optional<Long> getSize() {
        return Optional.empty();
    }

    @Override
    public Type getType() {
        return Type.DIR;
    }

    @Override
    public boolean matches(String query) {
        return true;
    }

    @Override
    public String getTitle() {
        return "root";
    }

    @Override
    public Optional<Date> getModifiedDate() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getSubtitle() {
        return Optional.empty();
    }

    public Optional<AndroidFSNode> findParent(AndroidFSNode child) {
        // Returns the first storage node whose directory is the child's direct parent, so deeper
        // descendants get an empty result.
        return StreamSupport.stream(nodes).filter(n -> isParentOf(child, n)).findFirst();
    }

    private static boolean isParentOf(AndroidFSNode child, AndroidFSNode parent) {
        // File.equals compares paths as written, not canonical paths, so one directory reached
        // through different path strings does not match.
        return parent.getFile().equals(child.getFile().getParentFile());
    }

    public List<AndroidFSNode> getNodes() {
        return nodes;
    }

    public boolean containsNode(AndroidFSNode node) {
        // True when the node's file equals one of the storage directories.
        return StreamSupport.stream(nodes).anyMatch(n -> isSameFile(node, n));
    }

    private static boolean isSameFile(AndroidFSNode node, AndroidFSNode n) {
        return n.getFile().equals(node.getFile());
    }
}
