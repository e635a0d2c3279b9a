/*
 * Shows a full-screen splash image loaded from the assets Default.png and Default_land.png, then
 * opens StartingQuariZaActivity and finishes. If neither asset loads, or the intent carries
 * disable_splash=true, it forwards at once. onResume arms a timer that forwards after
 * DISMISS_TIME, and onPause cancels it, so each return to the screen restarts the full wait.
 * Rotation swaps the image, and Back is ignored.
 */
package it.quariza.splashscreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.quariza.BaseQuariZaActivity;
import it.quariza.QuariZaApplication;
import it.quariza.StartingQuariZaActivity;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity {

    private static final Class<? extends BaseQuariZaActivity> segueClass = StartingQuariZaActivity.class;
    /**
     * Delay in milliseconds, 3 seconds, counted from each onResume.
     */
    private final static long DISMISS_TIME = 3000;

    ImageView splashImageView;

    Bitmap portraitBitmap = null;
    Bitmap landscapeBitmap = null;

    private Timer dismissTimer;

    /**
     * The splash counts as available when at least one of the two bitmaps loaded.
     */
    private boolean shouldShowSplashScreen() {
        return portraitBitmap != null || landscapeBitmap != null;
    }

    /**
     * If only one bitmap exists, it is used for every orientation. When both exist, the
     * orientation picks one.
     */
    private Bitmap bitmapForOrientation(int orientation) {
        Bitmap bmp = null;
        if (portraitBitmap == null) {
            bmp = landscapeBitmap;
        } else if (landscapeBitmap == null) {
            bmp = portraitBitmap;
        } else if (portraitBitmap != null && landscapeBitmap != null) {
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    bmp = portraitBitmap;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    bmp = landscapeBitmap;
                    break;
                default:
                    // An orientation that is neither portrait nor landscape ends the activity, and
                    // the method returns null.
                    finish();
                    break;
            }
        } else {
            finish();
        }
        return bmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d("SPL", "step 1");
        // Both bitmaps are loaded up front; a null result marks that asset as absent.
        this.portraitBitmap = Utils.Media.getBitmapFromAsset(this, "Default.png");
        this.landscapeBitmap = Utils.Media.getBitmapFromAsset(this, "Default_land.png");
        DLog.d("SPL", "step 2");
        if (shouldShowSplashScreen()) {
            DLog.d("SPL", "step 3");
            // getBoolean gives false when the key is missing, so only an explicit true skips the
            // splash.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                Boolean value = b.getBoolean("disable_splash");
                if (value != null && value.equals(true)) {
                    goToSegue();
                    return;
                }
            }
            DLog.d("SPL", "step 4");
            // A null orientation leads to the finish() below without starting the next activity.
            Integer orientation = Utils.ActivityUtils.getOrientation(this);
            if (orientation != null) {
                DLog.d("SPL", "step 5");
                Bitmap bmp = bitmapForOrientation(orientation.intValue());
                // The layout is built in code: a RelativeLayout holding the image view, which
                // fills its parent.
                RelativeLayout imLayout = new RelativeLayout(this);

                RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );

                splashImageView = new ImageView(this);
                splashImageView.setImageBitmap(bmp);
                splashImageView.setLayoutParams(imParams);

                imLayout.addView(splashImageView);
                int backgroundColor = Color.BLACK;
                // Sets a static application flag recording that the splash has been shown.
                QuariZaApplication.splashScreenAlreadyShown = true;
                // An optional color resource named splash_color is looked up by name. Black is
                // used when the lookup gives null.
                Integer colorId = Utils.Reflection.getResource(this, "splash_color", Utils.Reflection.ReflectionResourceType.COLOR);
                if (colorId != null) {
                    backgroundColor = getResources().getColor(colorId.intValue());
                }
                imLayout.setBackgroundColor(backgroundColor);

                setContentView(imLayout);

                // Hides the action bar so the image covers the window.
                getSupportActionBar().hide();
            } else {
                finish(); // orientation unknown
            }
        } else {
            DLog.d("SPL", "step 6");
            goToSegue();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity is not recreated on rotation. It reuses the same portrait or
        // landscape choice for the new orientation.
        super.onConfigurationChanged(newConfig);
        if (splashImageView != null) {
            splashImageView.setImageBitmap(bitmapForOrientation(newConfig.orientation));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldShowSplashScreen()) {
            // The TimerTask runs on the Timer's own thread after DISMISS_TIME.
            Timer t = new Timer();
            TimerTask dismissTask = new TimerTask() {

                @Override
                public void run() {
                    goToSegue();
                }
            };
            t.schedule(dismissTask, DISMISS_TIME);
            dismissTimer = t;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops a pending forward while the screen is away. Nulling the field
        // keeps a second onPause from cancelling again.
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    /**
     * Finishing after startActivity removes the splash from the back stack, so Back from the next
     * screen does not return here.
     */
    private void goToSegue() {
        Intent i = new Intent(getApplicationContext(),
                segueClass);
        startActivity(i);
        finish();
    }

    /**
     * Left empty so that Back cannot dismiss the splash before the timer fires.
     */
    @Override
    public void onBackPressed() {
        //do nothing!!
    }
}
