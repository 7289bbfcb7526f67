package org.belrarel.android.puzzlebloxlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helper class for tracking customer statistics on the Flurry analytics service.
 */
public class StatsTracker
{
    // Methods 
    public synchronized static StatsTracker getInstance(final Context context)
    {
        // The class-level lock ensures there is one instance and one installed crash handler.
        if (instance == null)
        {
            // Built session tracker
            instance = new StatsTracker();
            instance.sessionDepth = 0;
            // Tracking needs an apiKey and statsDisabled set to false. The
            // "enableOnlineStatistics" preference can then only turn it off, and it defaults to
            // on.
            instance.enabled = (AppConstants.apiKey != null) && (AppConstants.statsDisabled == false);
 
            // Check whether user settings prevent the tracking from enabling
            if(instance.enabled)
            {
                Context appContext = context.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                if(prefs != null)
                    instance.enabled = prefs.getBoolean("enableOnlineStatistics", instance.enabled);
            }
 
            // Catch unhandled program exceptions for additional insight
            try
            {
                com.flurry.android.FlurryAgent.a(false);
 
                // Register custom error handler to send exceptions up to Flurry
                final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
                {
                    @Override
                    public final void uncaughtException(Thread t, Throwable e)
                    {
                        try
                        {
                            // This locks the same object as logError, which is called while the
                            // lock is still held; Java monitors are reentrant, so this does not
                            // block.
                            synchronized (StatsTracker.instance)
                            {
                                if(instance.enabled)
                                {
                                    // A session is opened just for the report, because the crash
                                    // may happen when none is active.
                                    com.flurry.android.FlurryAgent.onStartSession(context.getApplicationContext(), AppConstants.apiKey);
 
                                    String className = "";
                                    String methodName = "";
                                    int lineNumber = -1;
                                    StackTraceElement[] stacktrace = e.getStackTrace();
                                    if((null != stacktrace) && (stacktrace.length > 0))
                                    {
                                        // Determine position of origin
                                        className = stacktrace[0].getClassName();
                                        String packageRoot = "org.belrarel.android.";
                                        for(StackTraceElement element : stacktrace)
                                        {
                                            String elementClassName = element.getClassName();
                                            if(elementClassName.startsWith(packageRoot))
                                            {
                                                className = elementClassName;
                                                methodName = element.getMethodName();
                                                lineNumber = element.getLineNumber();
                                                break;
                                            }
                                        }
                                    }
                                    StringWriter stringWriter = new StringWriter();
                                    PrintWriter writer = new PrintWriter(stringWriter);
                                    e.printStackTrace(writer);
                                    String stackTrace = stringWriter.toString();
                                    // Format: "<exception class> in <class>.<method>(:<line>)
                                    // (Thread <name>)".
                                    String description = new StringBuilder(e.getClass().getName()).
                                        append(" in ").
                                        append(className).
                                        append(".").
                                        append(methodName).
                                        append("(").
                                        append(":").
                                        append(Integer.toString(lineNumber)).
                                        append(")").
                                        append(" (Thread ").
                                        append(t.getName()).
                                        append(")").
                                        toString();
                                    instance.logError(AppConstants.EventNames.unhandledException, stackTrace, description);
                                    com.flurry.android.FlurryAgent.onEndSession(context.getApplicationContext());
                                    logger.severe(stackTrace);
                                }
                            }
                        } catch(Exception ignored) { }
                        finally
                        {
                            // This runs even when reporting throws, so the previous handler always
                            // receives the crash.
                            defaultHandler.uncaughtException(t, e);
                        }
                    }
                });
            }
            catch (SecurityException e)
            {
                // The custom error handler could not be installed
                com.flurry.android.FlurryAgent.a(true);
            }
        }
 
        return instance;
    }
    /**
     * Sends up a stats event with a name composed from the given activity class.
     *
     * @param activity Activity object to include in the event name
     */
    public final void logScreen(Class activity)
    {
        // Produces "EVENT.Activity." followed by the simple class name.
        String simpleName = activity.getSimpleName();
 
        String eventName = new StringBuilder(AppConstants.EventNames.activity).
            append(".").
            append(simpleName).
            toString();
        this.logEvent(eventName);
    }
    /**
     * Sends up a simple stats event with the specified name.
     *
     * @param eventName Name of the event
     */
    public final void logEvent(String eventName)
    {
        synchronized(this) 
        {
            // Events are dropped silently while tracking is disabled.
            if(enabled)
                com.flurry.android.FlurryAgent.onEvent(eventName);
        }
    }
 
    /**
     * Sends up a stats event that represents an error.
     *
     * @param eventName Name of the event
     * @param stackTrace Stack trace containing all relevant information
     * @param affectedObject String representation of the affected instance
     */
    public final void logError(String eventName, String stackTrace, String affectedObject)
    {
        synchronized(this) 
        {
            if(enabled)
                com.flurry.android.FlurryAgent.onError(eventName, stackTrace, affectedObject);
        }
    }
 
    /**
     * Sends up a stats event with a number of parameters.
     *
     * @param eventName Name of the event
     * @param eventParams Parameters to include in the event
     */
    @SuppressWarnings("unchecked")
    public final void logEventWithParams(String eventName, Map eventParams)
    {
        synchronized(this) 
        {
            if(enabled)
                com.flurry.android.FlurryAgent.onEvent(eventName, eventParams);
        }
    }
 
    /**
     * Notifies stats service that a session has started with the supplied context.
     * 
     * @param context Context of the new session
     */
    public final void startSession(Context context)
    {
        synchronized(this) 
        {
            synchronized(this) 
            {
                // Sessions nest. Only enabled trackers count them, and the log message appears on
                // the first start and on the last end.
                if(enabled)
                {
                    com.flurry.android.FlurryAgent.onStartSession(context, AppConstants.apiKey);
                    this.sessionDepth++;
                    if(sessionDepth == 1)
                    {
                        logger.info("Usage statistics are ENABLED now.");
                    }
                }
            }
        }
    }
 
    /**
     * Notifies stats service that a session has ended
     * 
     * @param context Former active session's context
     */
    public final void endSession(Context context)
    {
        synchronized(this) 
        {
            synchronized(this) 
            {
                // An end without a counted start is ignored, which also covers starts made while
                // tracking was disabled.
                if(this.sessionDepth > 0)
                {
                    com.flurry.android.FlurryAgent.onEndSession(context);
                    this.sessionDepth--;
                    if(sessionDepth == 0)
                    {
                        logger.info("Usage statistics are DISABLED now.");
                    }
                }
            }
        }
    }
 
    // Fields
    private static final Logger logger = Logger.getLogger(StatsTracker.class.getSimpleName());
 
    /**
     * Created lazily by getInstance and never replaced.
     */
    private static StatsTracker instance = null;
    private boolean enabled;
    /**
     * The number of started sessions that have not yet ended; it never drops below 0.
     */
    private int sessionDepth;
}
