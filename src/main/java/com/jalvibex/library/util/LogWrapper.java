/*
 * Routes log messages two ways: to Android logcat only while the static debug flag is set, and,
 * for warnings, errors and scoped info, as an InternalLogEvent handed to the environment's events
 * manager whenever a current video is known. Events carry that video's bundle id, a scope, a level
 * and the text "tag: message".
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.Scope;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;

public class LogWrapper
{
	/**
	 * Gates logcat output only; event reporting does not depend on it.
	 */
	public static boolean debug = false;
	/**
	 * Last message logged per tag; entries are never removed.
	 */
	private static final ConcurrentHashMap<String, String> sLastLogForTagMap = new ConcurrentHashMap<>();

	public static void infoChanged(String tag, String msg)
	{
		// Logs only when the message for this tag differs from the last one logged.
		if (!ObjectUtils.equals(sLastLogForTagMap.get(tag), msg))
		{
			sLastLogForTagMap.put(tag, msg);
			info(tag, msg);
		}
	}

	/**
	 * Without debug the message is dropped and nothing is queued.
	 */
	public static void info(String tag, String msg)
	{
		if(debug)
		{
			Log.i(tag, msg);
		}
	}

	/**
	 * Info messages reach the events manager only through this overload.
	 */
	public static void info(String tag, String msg, Scope scope){
		info(tag, msg);
		if (JalvibexEnvironment.getInstance().getCurrentVideoInfo() != null) {
			LogEvent logEvent = new InternalLogEvent()
					.withBundleId(JalvibexEnvironment.getInstance().getCurrentVideoInfo().getBundleId())
					.withScope(scope)
					.withLevel(JalvibexLogLevel.Info.getIntValue())
					.withMessage(MessageFormat.format("{0}: {1}", tag, msg));
			JalvibexEnvironment.getInstance().getEventsManager().addInternalLog((InternalLogEvent) logEvent);
		}
	}

	public static void debug(String tag, String msg)
	{
		if(debug)
		{
			Log.d(tag, msg);
		}
	}

	public static void trace(String tag, String msg)
	{
		if(debug)
		{
			Log.v(tag, msg);
		}
	}

	/**
	 * Defaults to Scope.Fragment, as does the three-argument logException.
	 */
	public static void warn(String tag, String msg)
	{
		warn(tag, msg, Scope.Fragment);
	}

	public static void warn(String tag, String msg, Scope scope){
		if(debug)
		{
			Log.w(tag, msg);
		}
		if (JalvibexEnvironment.getInstance().getCurrentVideoInfo() != null) {
			LogEvent logEvent = new InternalLogEvent()
					.withBundleId(JalvibexEnvironment.getInstance().getCurrentVideoInfo().getBundleId())
					.withScope(scope)
					.withLevel(JalvibexLogLevel.Warning.getIntValue())
					.withMessage(MessageFormat.format("{0}: {1}", tag, msg));
			JalvibexEnvironment.getInstance().getEventsManager().addInternalLog((InternalLogEvent) logEvent);
		}
	}

	public static InternalLogEvent logException(String tag, String msg, Throwable throwable)
	{
		return logException(tag, msg, throwable, Scope.Fragment);
	}

	/**
	 * Always returns an event: the queued one when a current video exists, otherwise an empty
	 * InternalLogEvent that is sent nowhere.
	 */
	public static InternalLogEvent logException(String tag, String msg, Throwable throwable, Scope scope)
	{
		if (debug)
		{
			if (throwable == null)
			{
				Log.e(tag, msg);
			} else
			{
				Log.e(tag, msg, throwable);
			}
		}

		InternalLogEvent logEvent;
		String formattedMessage;
		if (throwable == null){
			formattedMessage = MessageFormat.format("{0}: {1}", tag, msg);
		} else {
			// MessageFormat renders the CrashInfo through its toString.
			formattedMessage = MessageFormat.format("{0}: {1}. Throwable: {2}",
					tag, msg, new CrashInfo(Thread.currentThread(), throwable));
		}
		if (JalvibexEnvironment.getInstance().getCurrentVideoInfo() != null) {
			logEvent = (InternalLogEvent) new InternalLogEvent()
					.withBundleId(JalvibexEnvironment.getInstance().getCurrentVideoInfo().getBundleId())
					.withScope(scope)
					.withLevel(JalvibexLogLevel.Error.getIntValue())
					.withMessage(formattedMessage);
			JalvibexEnvironment.getInstance().getEventsManager().addInternalLog(logEvent);
		} else {
			logEvent = new InternalLogEvent();
		}
		return logEvent;
	}
	private LogWrapper(){}
}
