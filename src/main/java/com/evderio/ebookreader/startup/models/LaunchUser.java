/*
 * Carries a launch user's name between Android components as a Serializable intent extra;
 * putInIntent writes it and fromIntent reads it back under the same "launch-user" key.
 */
package com.evderio.ebookreader.startup.models;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public class LaunchUser implements Serializable {

    @NonNull
    private String name;

    public LaunchUser(String name) {
        this.name = name;
    }

    /**
     * Silently skips the write if either argument is null.
     */
    public static void putInIntent(Intent intent, LaunchUser launchUser){
        if (intent!=null && launchUser!=null) {
            intent.putExtra("launch-user", launchUser);
        }
    }

    @Nullable
    public static LaunchUser fromIntent(Intent intent){
        if (intent!=null) {
            // Null when the intent holds no extra under this key.
            return (LaunchUser) intent.getSerializableExtra("launch-user");
        }else{
            return null;
        }
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
