/*
 * Stands in for the system's handling of services in Robolectric tests. service creates each
 * service class once, keeps its controller by class name and registers its binder for bind
 * intents; runStartedServices drains Robolectric's queue of started-service intents into those
 * instances with rising start ids; await repeats that and idles the main looper until a condition
 * holds or time runs out.
 */
package com.mivorio.dev842139.app1022214;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start: it creates the services that the app starts
 * by intent and hands each its start command, and it answers bindService with the binder of the service
 * that the intent names.
 */
final class Host
{
	/**
	 * One controller per service class name, so repeated starts and binds reach the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Shared by all services and incremented before each start, so the first start command gets id
	 * 1.
	 */
	private int startId;

	final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> controller = running.get(cls.getName());
		if (controller == null)
		{
			// create runs onCreate only here; later calls for the class return the instance
			// already made.
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
			running.put(cls.getName(), controller);
			// onBind is asked once, at creation; a null binder leaves bind intents unanswered.
			IBinder binder = controller.get().onBind(new Intent(app, cls));
			if (binder != null)
			{
				// A bind gets the binder when its intent names the service, plainly or with one of its ACTION_ constants.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), binder);
				// Only fields declared on cls itself are scanned, and each ACTION_ field is read
				// as a static String action.
				for (Field field : cls.getDeclaredFields())
				{
					if (field.getName().startsWith("ACTION_"))
					{
						shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
								new Intent(ReflectionHelpers.<String>getStaticField(field), null, app, cls), new ComponentName(app, cls), binder);
					}
				}
			}
		}
		return (T) controller.get();
	}

	/** Starts every service that was asked for since the last call, as the system would. */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// The class is loaded by the name in the intent's component, and a failed lookup
			// throws ClassNotFoundException out of this method.
			Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs started services and the main looper until the condition holds or the time is up. */
	boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception
	{
		// The limit is wall-clock time, and the sleep lets worker threads progress between rounds;
		// the condition is tested only after a round of services and looper work.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
			{
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
