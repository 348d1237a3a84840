/*
 * Plays an addon's video in a VideoView, either as a themed dialog or in place at given
 * coordinates with a transparent theme. init inflates the layout and sets the video URI before
 * super.init, then sizes the control bar from the real height and wires the play and pause
 * buttons. Playback starts by itself once the player is prepared, and the progress bar is then
 * hidden. A touch-down on the dialog toggles the control bar, tracked in barVisible. State saving
 * follows the same rule as the gallery dialog: in-place dialogs close, and others store the addon
 * under "a".
 */
package at.apa.pdfwlclient.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.data.AddOn;

import com.selvivex.epaper.R;

public class JpgViewerVideoDialog extends JpgViewerDialog {
    /**
     * The Constant PROC_HEIGHT.
     */
    public static final float PROC_HEIGHT = 0.4f;

    /**
     * The Constant TAG.
     */
    private static final String TAG = JpgViewerVideoDialog.class.getName();

    /**
     * TRUE when control bar is visible.
     */
    private boolean barVisible = false;

    /**
     * The addon object.
     */
    protected AddOn addon;

    /**
     * The progress.
     */
    private ProgressBar progress;

    /**
     * The m video view.
     */
    private VideoView mVideoView;

    /**
     * The control bar.
     */
    private RelativeLayout controlBar;

    /**
     * The play button.
     */
    private ImageButton play;

    /**
     * The pause button.
     */
    private ImageButton pause;

    /**
     * Instantiates a new video dialog.
     *
     * @param context the context
     * @param addOn   the add on
     */
    public JpgViewerVideoDialog(Context context, AddOn addOn, boolean fullScreen) {
        super(context, true, false, android.R.style.Theme_Dialog);
        this.addon = addOn;
        this.fullScreen = fullScreen;
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_VIDEO_ID;
    }

    /**
     * Instantiates a new video dialog.
     *
     * @param context the context
     * @param x       the x
     * @param y       the y
     * @param h       the h
     * @param w       the w
     * @param addOn   the add on
     */
    public JpgViewerVideoDialog(Context context, int x, int y, int h, int w, AddOn addOn) {
        super(context, x, y, h, w, false, true, R.style.Theme_Transparent);
        this.addon = addOn;
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_VIDEO_INPLACE_ID;
    }

    @Override
    public final void init() {
        LayoutInflater factory = LayoutInflater.from(context);
        view = factory.inflate(R.layout.jpg_viewer_video_dialog, null);

        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        try {
            // A missing or unparsable video address is only logged; the dialog still opens and the
            // progress bar stays.
            mVideoView.setVideoURI(Uri.parse(addon.getVideo()));
        } catch (Exception e) {
            Log.w(TAG, "####video not found####", e);
        }
        // VideoView draws on its own surface. As a media overlay it stays behind the dialog window,
        // which lets it show through, so the progress bar and control bar are drawn over the video.
        mVideoView.setZOrderMediaOverlay(true);

        super.init();

        progress = (ProgressBar) findViewById(R.id.dialog_progress);
        progress.setVisibility(View.VISIBLE);

        controlBar = (RelativeLayout) findViewById(R.id.video_control_bar);
        // Example: a real height of 100 gives 40 - 10 = 30; a height of 400 gives 150, capped to
        // 60.
        int controlBarHeight = (int) (getRealHeight() * PROC_HEIGHT) - 10;
        if (controlBarHeight > 60) {
            controlBarHeight = 60;
        }
        // The bar spans the width field and sits at the bottom centre.
        controlBar.setLayoutParams(new FrameLayout.LayoutParams(width, controlBarHeight, Gravity.CENTER | Gravity.BOTTOM));
        // Runs once the player is ready: the spinner is removed and playback begins without user
        // action.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.v(TAG, "####video prepared####");
                progress.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.start();
            }
        });

        play = (ImageButton) findViewById(R.id.jpg_viewer_video_dialog_play);
        // Buttons are square, with side equal to the control bar height.
        RelativeLayout.LayoutParams layoutParamsPlay = new RelativeLayout.LayoutParams(controlBarHeight, controlBarHeight);
        // Play is centred in the bar; pause is placed to its right.
        layoutParamsPlay.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        play.setLayoutParams(layoutParamsPlay);
        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playing again also shows the control bar.
                controlBar.setVisibility(View.VISIBLE);
                mVideoView.start();
            }
        });

        pause = (ImageButton) findViewById(R.id.jpg_viewer_video_dialog_pause);
        RelativeLayout.LayoutParams layoutParamsPause = new RelativeLayout.LayoutParams(controlBarHeight, controlBarHeight);
        layoutParamsPause.addRule(RelativeLayout.RIGHT_OF, R.id.jpg_viewer_video_dialog_play);
        pause.setLayoutParams(layoutParamsPause);
        pause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mVideoView.pause();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "####onCreate video dialog####");
        if (savedInstanceState != null) {
            Log.v(TAG, "####onCreate restored####");
            addon = (AddOn) savedInstanceState.getSerializable("a");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // In-place dialogs close and return null; others keep the addon in the bundle for
        // onCreate.
        if (inplace) {
            killMe();
            bundle = null;
        } else {
            bundle.putSerializable("a", addon);
        }
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles the bar; every event is then passed on to the base handler.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout bar = (RelativeLayout) findViewById(R.id.video_control_bar);
                if (barVisible) {
                    bar.setVisibility(View.INVISIBLE);
                    barVisible = false;
                } else {
                    bar.setVisibility(View.VISIBLE);
                    barVisible = true;
                }
        }
        return super.onTouchEvent(event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Dialog#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
