package net.mivorio.dev413647.app938445;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Drives one screen as a user would, with a ServiceHost doing the system's part.
 */
public class ScreenDriver<T extends Activity> {
    public final ServiceHost host;
    public final ActivityController<T> controller;
    public final T activity;

    public ScreenDriver(Class<T> screen) {
        this(screen, new ServiceHost(RuntimeEnvironment.getApplication()));
    }

    public ScreenDriver(Class<T> screen, ServiceHost host) {
        this.host = host;
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.pump();
    }

    /** Lets the given time pass on the main looper (media player, blinking, delayed work). */
    public void advance(long millis) {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    public RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    public View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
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
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** Stops the screen and starts a new one of the same kind against the same services. */
    public ScreenDriver<T> restart() {
        controller.pause().stop().destroy();
        host.pump();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) activity.getClass();
        return new ScreenDriver<>(screen, host);
    }
}
