/*
 * Base activity that reports pause and resume to the application and runs work deferred until the
 * next resume. Callers queue Runnables with submitWorkToDoOnResume. onResume hands each one, in
 * insertion order, to runOnUiThread and then empties the queue. forceOrientation applies the
 * application's fixed orientation.
 */
package it.quariza;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.quariza.preferences.AppSettingsManager;
import it.quariza.utils.DLog;

import java.util.ArrayList;

public class BaseQuariZaActivity extends AppCompatActivity {

    protected ArrayList<Runnable> jobsQueueOnResume = new ArrayList<Runnable>();

    @Override
    protected void onPause() {
        super.onPause();
        QuariZaApplication.activityPaused();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected AppSettingsManager getAppSettingsManager() {
        return AppSettingsManager.getInstance(this);
    }

    protected void forceOrientation() {
        final QuariZaApplication application = QuariZaApplication.teldeViaApplication();
        final Integer val = application.fixedOrientation();
        DLog.d("BaseQuariZaActivity", "int dell'orientazione: " + val);
        // A null value means no fixed orientation is set, so rotation follows the sensor.
        if (val != null) {
            setRequestedOrientation(val);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuariZaApplication.activityResumed();
        for (Runnable r : jobsQueueOnResume) {
            runOnUiThread(r);
        }
        // Clearing after the loop makes each queued job run on only one resume.
        jobsQueueOnResume.clear();
    }

    public void submitWorkToDoOnResume(Runnable runnable) {
        jobsQueueOnResume.add(runnable);
    }
}
