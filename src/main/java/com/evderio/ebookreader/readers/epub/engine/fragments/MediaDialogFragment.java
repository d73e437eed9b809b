/*
 * Plays a video from a URI in a dialog without a title, with play/pause, a seek bar, and elapsed
 * and total time. The URI travels in the fragment arguments and is read back in onCreate. The
 * MediaPlayer is created only once the SurfaceView's surface exists, and it is released when that
 * surface is destroyed. A runnable posted on the surface view refreshes the time and seek bar
 * every 200 ms; it stops while the user drags the seek bar and is restarted when the drag ends.
 * The surface is sized to keep the video's aspect ratio within the screen minus a margin, both on
 * start and on configuration changes.
 */
package com.evderio.ebookreader.readers.epub.engine.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.utils.UtilsDisplay;

import java.util.Locale;

public class MediaDialogFragment extends DialogFragment {
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private Uri videoUri;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private boolean userSeeking;
    private int margin;
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback(){
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // MediaPlayer.create returns null when the video cannot be opened, and the dialog then
            // closes itself.
            mediaPlayer = MediaPlayer.create(requireContext(), videoUri, surfaceHolder);
            if (mediaPlayer == null) {
                dismiss();
                return;
            }
            mediaPlayer.start();
            surfaceView.post(progressUpdater);

            int totalDuration = mediaPlayer.getDuration();
            totalTimeView.setText(formatTime(totalDuration));
            // The seek bar's range is the duration in milliseconds, so its progress maps directly
            // to playback positions.
            seekBar.setMax(totalDuration);

            updateVideoSize();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }
    };
    /**
     * Reposts itself every 200 ms. Returning while the user is seeking ends the loop, and
     * onStopTrackingTouch or resuming playback posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (userSeeking) {
                    return;
                }

                int currentPosition = mediaPlayer.getCurrentPosition();
                currentTimeView.setText(formatTime(currentPosition));
                seekBar.setProgress(currentPosition);

                surfaceView.postDelayed(this, 200);
            } catch (IllegalStateException ignored) {
                // `mediaPlayer` might have been released
            }
        }
    };

    /**
     * Below one hour it formats as mm:ss, otherwise as h:mm:ss. For example, 75000 ms is 75 s,
     * giving "01:15", and 3725000 ms is 3725 s, giving 1 h, 2 min, 5 s, or "1:02:05".
     */
    private static String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes;
        long remainSeconds;
        if (seconds < 3600) {
            minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
        else {
            long hours = seconds / 3600;
            minutes = (seconds / 60) % 60;
            remainSeconds = seconds % 60;
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainSeconds);
        }
    }

    private void onCloseClicked(View caller) {
        dismiss();
    }

    /**
     * Needs the player created in surfaceCreated. The button icon is switched to show the action
     * now available.
     */
    private void togglePlayback(View caller) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.selector_ic_video_play);
        } else {
            mediaPlayer.start();
            surfaceView.post(progressUpdater);
            playPauseButton.setImageResource(R.drawable.selector_ic_video_pause);
        }
    }

    public static MediaDialogFragment newInstance(Uri uri) {
        MediaDialogFragment fragment = new MediaDialogFragment();
        // The URI is kept both in the field and in the arguments, so a fragment recreated by the
        // system gets it back in onCreate.
        fragment.videoUri = uri;
        Bundle args = new Bundle();
        args.putParcelable("videoUri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    public static MediaDialogFragment show(FragmentManager fragmentManager, Uri videoUri) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Any dialog already shown under the same tag is removed in the same transaction, so only
        // one player dialog is open. The back stack entry lets Back undo the transaction.
        Fragment prev = fragmentManager.findFragmentByTag("MediaDialogFragment");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        MediaDialogFragment fragment = MediaDialogFragment.newInstance(videoUri);
        fragment.show(transaction, "MediaDialogFragment");
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateVideoSize() {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        Point screenSize = UtilsDisplay.getDisplaySize(requireContext());
        int usableWidth = screenSize.x - margin;
        int usableHeight = screenSize.y - margin;

        float usableRatio = (float) usableWidth / usableHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        boolean scaleToWidth = usableRatio < videoRatio;

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (scaleToWidth) {
            layoutParams.width = usableWidth;
            layoutParams.height = (int) (usableWidth / videoRatio);
        } else {
            layoutParams.height = usableHeight;
            layoutParams.width = (int) (usableHeight * videoRatio);
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getArguments() != null) {
            videoUri = getArguments().getParcelable("videoUri");
        }
        // Read once here; updateVideoSize subtracts it from both screen dimensions.
        margin = getResources().getDimensionPixelSize(R.dimen.video_margin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_media, container, false);

        surfaceView = view.findViewById(R.id.video_surface);
        surfaceView.getHolder().addCallback(surfaceCallback);

        currentTimeView = view.findViewById(R.id.video_time);
        totalTimeView = view.findViewById(R.id.video_time_total);

        view.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);

        playPauseButton = view.findViewById(R.id.video_play_pause);
        playPauseButton.setOnClickListener(this::togglePlayback);

        seekBar = view.findViewById(R.id.video_progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for programmatic updates as well as drags, so the elapsed time follows the
                // thumb while seeking.
                currentTimeView.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                // Playback jumps only when the drag ends, and the progress loop that stopped
                // during the drag is restarted.
                mediaPlayer.seekTo(seekBar.getProgress());
                surfaceView.post(progressUpdater);
            }
        });

        // A freshly built view starts with progress updates enabled.
        userSeeking = false;

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refits the surface to the new screen size before the normal configuration handling.
        updateVideoSize();
        super.onConfigurationChanged(newConfig);
    }
}
