/*
 * Opens one activity with Robolectric and drives it through taps, menu choices, seek-bar drags,
 * dialog buttons and permission grants, and it reads back texts, rows and menus. Every action that
 * can start a service or post work ends with host.pump. That call delivers the started service
 * intents and idles the main looper, so the state has settled before the caller asserts. The
 * ServiceHost outlives a restart, so a new screen of the same class sees the same running
 * services.
 */
package net.mivorio.dev413647.app938445;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives one screen as a user would, with a ServiceHost doing the system's part.
 */
public class ScreenDriver<T extends Activity> {
    public final ServiceHost host;
    public final ActivityController<T> controller;
    public final T activity;

    /**
     * Without a given host, a new one is made over the test application, which also clears
     * broadcast receivers left by earlier tests.
     */
    public ScreenDriver(Class<T> screen) {
        this(screen, new ServiceHost(RuntimeEnvironment.getApplication()));
    }

    public ScreenDriver(Class<T> screen, ServiceHost host) {
        this(screen, host, null);
    }

    /** Opens the screen with this launch intent (null: the launcher's). */
    public ScreenDriver(Class<T> screen, ServiceHost host, Intent intent) {
        this.host = host;
        // setup takes the activity through creation to a visible, resumed state, and the pump then
        // delivers any services started on the way.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        host.pump();
    }

    /** Lets the given time pass on the main looper (media player, blinking, delayed work). */
    public void advance(long millis) {
        host.pump();
        // idleFor advances the main looper's clock and runs the tasks due within that time.
        // Pumping before and after delivers service intents posted on either side of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    public RecyclerView list() {
        // The window lays the list out in place when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    public View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that has no laid-out holder, and
        // reading itemView then throws.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** The title a row shows. */
    public String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    public int rowCount() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // A list with no adapter counts as empty.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** The text of a TextView of the screen. */
    public String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The text of a TextView in the dialog shown last, or null while it is hidden. */
    public String dialogText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown, when it is no longer showing, when it lacks the
        // view, or when the view is not VISIBLE.
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(viewId) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.pump();
    }

    /** The toolbar's options menu, prepared as it is before it opens. */
    public Menu optionsMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called by hand so the items carry the visibility and state the
        // screen gives them there.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The service the screens play through. */
    public AudioService audio() {
        // This is the same instance the host created and bound for the screens.
        return host.service(AudioService.class.getName());
    }

    /** Drags a seek bar to this progress, as the user does. */
    public void drag(int seekBarId, int progress) {
        // The private setProgressInternal is called with fromUser set to true, so the seek bar
        // reports the change as coming from the user, which setProgress does not.
        ReflectionHelpers.callInstanceMethod(activity.findViewById(seekBarId), "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        host.pump();
    }

    /** The context menu a long press on a row opens, as the screen fills it. */
    public Menu rowMenu(int index) {
        // The row fills the builder through its own context-menu creation, so the menu holds
        // exactly what the screen adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    public void tapRow(int index) {
        row(index).performClick();
        host.pump();
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        host.pump();
    }

    public void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        host.pump();
    }

    /** Chooses a row's context menu entry: the group names the action, the item id the row. */
    public void contextItem(int group, int index) {
        // No real menu is open, so a RoboMenuItem that carries the row index as its item id and
        // the action as its group goes straight to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** The text of the share the screen started last. */
    public String sharedText() {
        // Takes the next started activity from the shadow's queue, so each call uses up one.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Agrees to the write-settings request shown last, checks that it opens the system's settings
     * screen, and comes back from it with the permission given. Returns the settings intent.
     */
    public Intent acceptWriteSettings() {
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button must have started the system settings screen for a result; its
        // action is checked here.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is switched on before the result is delivered, so the screen's result
        // handling finds it granted.
        host.setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        return settings.intent;
    }

    /** Grants the storage permission the screen asked for last, as the system's dialog does. */
    public void grantStorage() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(storage, request.requestedPermissions[0]);
        // The application gets the permission first and the result comes after, so any check
        // inside onRequestPermissionsResult finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Stops the screen and starts a new one of the same kind against the same services. */
    public ScreenDriver<T> restart() {
        // The old screen is fully torn down and its service work is pumped before the new screen
        // opens on the same host.
        controller.pause().stop().destroy();
        host.pump();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) activity.getClass();
        return new ScreenDriver<>(screen, host);
    }
}
