package com.solriro.simcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.solriro.simcasts.main.data_hub.MainLogicImpl;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part for the app under Robolectric: opens the app's activities that
 * the app starts (with results for startActivityForResult), creates the services it starts and
 * hands their binders to the screens that bind them, and runs the main looper while background
 * work (network, timers) goes on in real time.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Activities on the back stack, top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents the app started that no activity of the app answers (settings, browser). */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private int startId;
    /** Robolectric queues the intents of bindService among the started services: these are no starts. */
    private final Set<Intent> bindIntents = new HashSet<>();
    private Activity last;

    /** Each test is a new process of the app: the model singleton an earlier test made is dropped, its timers with it. */
    public Host() {
        stopTimers();
        try {
            Field singleton = MainLogicImpl.class.getDeclaredField("mainLogicSingleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        binding(controller::setup);
        if (!stack.isEmpty()) stop(stack.get(stack.size() - 1));
        stack.add(controller);
        last = controller.get();
        return controller.get();
    }

    /**
     * The process ends: once the requests under way are answered, the open activities and the
     * running services are destroyed, and the model's timers stop; nothing of it reaches a later
     * process or test (the main looper, the server's log, the notifications and the store are shared).
     */
    public void close() {
        settle();
        if (!stack.isEmpty()) stop(stack.get(stack.size() - 1).pause());
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
        last = null;
        for (int round = 0; round < 5; round++) {
            for (Service service : new ArrayList<>(services.values())) stopService(new ComponentName(app, service.getClass()));
            settle();
            if (!stopTimers() && services.isEmpty()) break;
        }
    }

    /** Runs the looper and hands on what the app starts until no request of the app is under way and nothing is left to run (at most 20 s). */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            step();
            quiet = requestUnderWay() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a thread of the HTTP library runs a request (each client's pool starts a thread for it: empty until it runs). */
    private static boolean requestUnderWay() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("pool-") && thread.getValue().length == 0) return true;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")) return true;
            }
        }
        return false;
    }

    /** Cancels the timers of a model that was not closed; whether any was left. */
    private static boolean stopTimers() {
        try {
            Field singleton = MainLogicImpl.class.getDeclaredField("mainLogicSingleton");
            singleton.setAccessible(true);
            Object model = singleton.get(null);
            boolean any = false;
            for (Field field : MainLogicImpl.class.getDeclaredFields()) {
                if (model == null || field.getType() != Timer.class) continue;
                field.setAccessible(true);
                Timer timer = (Timer) field.get(model);
                if (timer == null) continue;
                timer.cancel();
                field.set(model, null);
                any = true;
            }
            return any;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The system recreates the top activity from its saved state, parcelled as for a process it ended. */
    public Activity recreate() {
        ActivityController<? extends Activity> old = stack.remove(stack.size() - 1);
        Bundle state = new Bundle();
        stop(old.pause());
        old.saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(app.getClassLoader());
        parcel.recycle();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.get().getIntent());
        binding(() -> controller.setup(restored));
        stack.add(controller);
        last = controller.get();
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and hands on what the app starts until the condition holds; fails after timeoutMs. */
    public void runUntil(long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + screen());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and hands on what the app starts for the given real time. */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(ms + 5000, () -> System.currentTimeMillis() >= end);
    }

    public <T extends Activity> boolean isOnTop(Class<T> cls) {
        return cls.isInstance(top());
    }

    /**
     * One round: the looper's due tasks, then started and stopped services, started and finished
     * activities. The services an activity starts are created before the next activity opens, as on
     * Android (else a bind would reach the binder an earlier process left with Robolectric).
     */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps the started activities app-wide: the last one opened reads them when none is left open.
        Activity caller = stack.isEmpty() ? last : top();
        while (true) {
            services();
            ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
            if (forResult == null) break;
            Class<? extends Activity> cls = appActivity(forResult.intent);
            if (cls == null) {
                outside.add(forResult.intent);
            } else {
                Activity opened = open(cls, forResult.intent);
                if (forResult.requestCode >= 0) requestCodes.put(opened, forResult.requestCode);
                caller = opened;
            }
        }
        closeFinished();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands on the started and stopped services. */
    private void services() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!bindIntents.remove(intent)) startService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) stopService(intent.getComponent());
        for (Service service : new ArrayList<>(services.values())) {
            if (shadowOf(service).isStoppedBySelf()) stopService(new ComponentName(app, service.getClass()));
        }
    }

    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing() || activity.isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                controller.pause();
                Activity below = top();
                Integer requestCode = requestCodes.remove(activity);
                if (below != null) {
                    if (requestCode != null) {
                        ShadowActivity shadow = shadowOf(activity);
                        shadowOf(below).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
                    binding(() -> shown.restart().start().resume());
                }
                stop(controller);
            }
            controller.destroy();
        }
    }

    /** Runs lifecycle calls, noting the service intents queued by the bindService calls among them. */
    private void binding(Runnable lifecycle) {
        ShadowApplication shadowApp = shadowOf(app);
        List<ServiceConnection> before = new ArrayList<>(shadowApp.getBoundServiceConnections());
        lifecycle.run();
        List<ServiceConnection> binds = new ArrayList<>(shadowApp.getBoundServiceConnections());
        binds.removeAll(before);
        List<Intent> queued = shadowApp.getAllStartedServices();
        bindIntents.addAll(queued.subList(queued.size() - binds.size(), queued.size()));
    }

    /**
     * Android drops only the stopping activity's registration of a receiver it unregisters,
     * Robolectric every registration of that receiver: the others are made again.
     */
    private void stop(ActivityController<? extends Activity> controller) {
        List<ShadowApplication.Wrapper> lost = new ArrayList<>(shadowOf(app).getRegisteredReceivers());
        controller.stop();
        lost.removeAll(shadowOf(app).getRegisteredReceivers());
        Set<BroadcastReceiver> own = new HashSet<>();
        for (ShadowApplication.Wrapper receiver : lost) {
            if (!own.add(receiver.broadcastReceiver)) {
                receiver.context.registerReceiver(receiver.broadcastReceiver, receiver.intentFilter);
            }
        }
    }

    private Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void startService(Intent intent) {
        Service service = services.get(serviceClass(intent));
        if (service == null) {
            service = Robolectric.buildService(serviceClass(intent), intent).create().get();
            services.put(service.getClass(), service);
            IBinder binder = service.onBind(intent);
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.getClass()), binder);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    private void stopService(ComponentName component) {
        Service service = null;
        for (Class<?> cls : new ArrayList<>(services.keySet())) if (cls.getName().equals(component.getClassName())) service = services.remove(cls);
        if (service != null) service.onDestroy();
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The top activity's name and the texts it shows, a line each. */
    public String screen() {
        Activity activity = top();
        if (activity == null) return "(no activity)";
        return activity.getClass().getSimpleName() + texts(activity.getWindow().getDecorView());
    }

    /** The texts the view shows, each on a line of its own. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            out.append('\n').append(((TextInputLayout) view).getHint()).append(':');
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) out.append('\n').append(textView.getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
