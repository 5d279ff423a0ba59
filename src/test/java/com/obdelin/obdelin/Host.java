package com.obdelin.obdelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * What a phone and its user do around the app in the tests: taps, types, picks from lists and
 * menus, hands results between screens, runs the timer service that the main screen starts and
 * binds, and lets time pass.
 */
final class Host {

    private Host() {
    }

    static ObdeLin app() {
        return (ObdeLin) RuntimeEnvironment.getApplication();
    }

    /** Runs SQL of the test's own data and returns the last inserted row id. */
    static int sql(String asSql, Object... aoArgs) {
        app().ioDB.execSQL(asSql, aoArgs);
        return (int) app().ioDB.compileStatement("select last_insert_rowid()").simpleQueryForLong();
    }

    static long count(String asSql) {
        return app().ioDB.compileStatement(asSql).simpleQueryForLong();
    }

    static String text(Activity aoActivity, int aiId) {
        return ((TextView) aoActivity.findViewById(aiId)).getText().toString();
    }

    static void click(Activity aoActivity, int aiId) {
        aoActivity.findViewById(aiId).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity aoActivity, int aiId, String asText) {
        ((EditText) aoActivity.findViewById(aiId)).setText(asText);
    }

    static void choose(Activity aoActivity, int aiSpinner, int aiPosition) {
        ((Spinner) aoActivity.findViewById(aiSpinner)).setSelection(aiPosition);
        ShadowLooper.idleMainLooper();
    }

    static void clickRow(ListView aoList, long alId) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < aoList.getCount(); i++) {
            if (aoList.getItemIdAtPosition(i) == alId) {
                aoList.performItemClick(aoList.getAdapter().getView(i, null, aoList), i, alId);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + alId);
    }

    /** The screen's options menu as onPrepareOptionsMenu builds it. */
    static Menu menu(Activity aoActivity) {
        Menu loMenu = new RoboMenu(aoActivity);
        aoActivity.onPrepareOptionsMenu(loMenu);
        return loMenu;
    }

    /** The screen that aoCaller started last, opened from the intent it sent. */
    static <T extends Activity> T open(Activity aoCaller, Class<T> aoClass) {
        Intent loIntent = shadowOf(aoCaller).peekNextStartedActivity();
        if (!loIntent.getComponent().getClassName().equals(aoClass.getName())) {
            throw new AssertionError("started " + loIntent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(aoClass, loIntent).setup().get();
    }

    /** Hands the result that aoCallee finished with back to aoCaller, which started it. */
    static void giveResult(Activity aoCaller, Activity aoCallee) {
        Intent loRequest = shadowOf(aoCaller).getNextStartedActivity();
        shadowOf(aoCaller).receiveResult(loRequest, shadowOf(aoCallee).getResultCode(),
            shadowOf(aoCallee).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void answer(int aiButton) {
        dialog().getButton(aiButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Creates the timer service as the system does when the main screen starts it, and has every
     * bind of the app get its binder.
     */
    static ServiceController<TimerService> timerService() {
        ServiceController<TimerService> loService = Robolectric.buildService(TimerService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
            new ComponentName(app(), TimerService.class), loService.get().onBind(null));
        return loService;
    }

    /** Presses Start and starts the service the way the system does. */
    static ServiceController<TimerService> start(Activity aoMain) {
        ServiceController<TimerService> loService = timerService();
        click(aoMain, R.id.cb_start);
        if (shadowOf(app()).getNextStartedService() == null) {
            throw new AssertionError("Start started no service");
        }
        loService.startCommand(0, 1);
        return loService;
    }

    /** Presses Stop; the system then destroys the stopped, unbound service. */
    static void stop(Activity aoMain, ServiceController<TimerService> aoService) {
        click(aoMain, R.id.cb_stop);
        if (shadowOf(app()).getNextStoppedService() != null) {
            aoService.destroy();
        }
    }

    /** Lets aiMillis pass on the wall clock, which the timer reads, and on the looper's clock. */
    static void elapse(long alMillis) throws InterruptedException {
        for (long i = 0; i < alMillis; i += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
