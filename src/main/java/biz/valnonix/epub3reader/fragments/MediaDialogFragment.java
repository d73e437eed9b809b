/*
 * Plays one video URI in a title-less dialog. The MediaPlayer is created only once the
 * SurfaceView's surface exists; it starts at once and is released when the surface is destroyed.
 * onCreateView wires the close button, the play/pause toggle and the seek bar. A runnable posted
 * on the surface refreshes the elapsed time and seek bar every 200 ms until the user starts
 * dragging or the player throws IllegalStateException. The runnable is posted again on play and
 * after a seek. The surface is sized to fit the screen minus a margin, at creation and on each
 * configuration change.
 */
package biz.valnonix.epub3reader.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.valnonix.epub3reader.R;

import java.util.Locale;

public class MediaDialogFragment extends DialogFragment {

    public static final String TAG = "MediaDialogFragment";

    /**
     * Margin in dp; it is multiplied by display density and subtracted from both screen width and
     * height before fitting.
     */
    private static final int VIDEO_MARGIN_DP = 50;

    private MediaPlayer mVideoPlayer;
    private SurfaceView mVideoSurface;
    private SurfaceHolder mVideoSurfaceHolder;
    private SeekBar mProgress;
    private Uri mUri;
    private TextView mTime, mTimeTotal;
    private ImageButton mPlayPause;
    /**
     * True while the user's finger is on the seek bar. The update runnable then neither moves the
     * thumb nor reschedules itself.
     */
    private boolean mUserChangesProgress;

    public static MediaDialogFragment newInstance(Uri mediaUri) {
        MediaDialogFragment dialog = new MediaDialogFragment();
        // The URI is set directly on the field, not in the arguments bundle.
        dialog.mUri = mediaUri;
        return dialog;
    }

    public static MediaDialogFragment show(FragmentManager fm, Uri mediaUri) {
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already shown under TAG is removed in the same transaction that adds the new
        // one. Adding to the back stack lets Back pop it, and DialogFragment.show commits the
        // transaction.
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        MediaDialogFragment dlg = MediaDialogFragment.newInstance(mediaUri);
        dlg.show(ft, TAG);
        return dlg;
    }

    public static void dismiss(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            // The transaction is committed only when a dialog was found; otherwise it is dropped
            // unused.
            ft.remove(prev);
            ft.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.dialog_media, container, false);

        mVideoSurface = root.findViewById(R.id.video_surface);
        mVideoSurfaceHolder = mVideoSurface.getHolder();
        mVideoSurfaceHolder.addCallback(mVideoCallback);
        mTime = root.findViewById(R.id.video_time);
        mTimeTotal = root.findViewById(R.id.video_time_total);
        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mPlayPause = root.findViewById(R.id.video_play_pause);
        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVideoPlayer.isPlaying()) {
                    mVideoPlayer.pause();
                    mPlayPause.setImageResource(R.drawable.selector_ic_video_play);
                } else {
                    mVideoPlayer.start();
                    // Re-posted because the update chain may have ended while the user dragged or
                    // the player was idle.
                    mVideoSurface.post(mVideoRunnable);
                    mPlayPause.setImageResource(R.drawable.selector_ic_video_pause);
                }

            }
        });
        mProgress = root.findViewById(R.id.video_progress);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mUserChangesProgress = false;
                // Seek bar values are milliseconds, since setMax receives the duration in ms, so
                // the thumb position is a valid seek target.
                mVideoPlayer.seekTo(seekBar.getProgress());
                mVideoSurface.post(mVideoRunnable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mUserChangesProgress = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates during dragging too, so the label follows the thumb even while the
                // runnable is paused.
                mTime.setText(getTimeString(progress));
            }
        });
        mUserChangesProgress = false;

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateVideoSurfaceSize(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void updateVideoSurfaceSize(Configuration config) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Needs the player's video size, so it is called only after the player exists.
        int videoWidth = mVideoPlayer.getVideoWidth();
        int videoHeight = mVideoPlayer.getVideoHeight();
        int screenWidth;
        int screenHeight;
        int delta;
        delta = (int) (VIDEO_MARGIN_DP * dm.density);
        // getSize exists from API 13; older releases fall back to the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point pt = new Point();
            display.getSize(pt);
            screenWidth = pt.x - delta;
            screenHeight = pt.y - delta;
        } else {
            screenWidth = display.getWidth() - delta;
            screenHeight = display.getHeight() - delta;
        }
        float videoAspectRatio = ((float) videoWidth) / videoHeight;
        float screenAspectRatio = ((float) screenWidth) / screenHeight;
        boolean fitOnWidth = screenAspectRatio < videoAspectRatio;
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        if (fitOnWidth) {
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / videoAspectRatio);
        } else {
            lp.height = screenHeight;
            lp.width = (int) (videoAspectRatio * screenHeight);
        }
        mVideoSurface.setLayoutParams(lp);
    }

    /**
     * Under an hour the format is mm:ss, e.g. 75000 ms gives 75 s and "01:15". From an hour on,
     * hours are unpadded, e.g. 3725000 ms gives "1:02:05". Locale.US keeps ASCII digits regardless
     * of device locale.
     */
    private static String getTimeString(long millis) {
        long seconds = millis / 1000;
        if (seconds < 3600) {
            return String.format(Locale.US, "%02d:%02d", (seconds / 60), (seconds % 60));
        } else {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, (seconds % 60));
        }
    }

    private Runnable mVideoRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (!mUserChangesProgress) {
                    int ms = mVideoPlayer.getCurrentPosition();
                    mTime.setText(getTimeString(ms));
                    mProgress.setProgress(ms);
                    // Reschedules itself regardless of play state, so the chain keeps running
                    // while paused until dragging starts or the player throws.
                    mVideoSurface.postDelayed(mVideoRunnable, 200);
                }
            } catch (IllegalStateException e) {

            }
        }
    };

    private SurfaceHolder.Callback mVideoCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // MediaPlayer.create returns null when the URI cannot be prepared, and passing the
            // holder routes the video to this surface.
            mVideoPlayer = MediaPlayer.create(getActivity(), mUri, holder);
            if (mVideoPlayer == null) {
                // The video could not be opened, so there is nothing to show.
                dismiss();
                return;
            }
            mVideoPlayer.start();
            mVideoSurface.post(mVideoRunnable);
            int ms = mVideoPlayer.getDuration();
            mTimeTotal.setText(getTimeString(ms));
            // Max is set in milliseconds to match getCurrentPosition in the runnable.
            mProgress.setMax(ms);
            updateVideoSurfaceSize(getActivity().getResources().getConfiguration());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mVideoPlayer != null) {
                // The player is released with the surface; a new surface creates and starts a new
                // player from the beginning.
                mVideoPlayer.release();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    };
}
