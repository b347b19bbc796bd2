package com.brareno.base.manager;

import com.brareno.base.util.PPLogger;

import java.util.HashMap;
import java.util.Map;

public class PPLoggerManager {
	private static final Map<Class<?>, PPLogger> loggers = new HashMap<Class<?>, PPLogger>();

	/** One logger per class, tagged with the class's simple name. */
	public static synchronized PPLogger getLogger(Class<?> clazz) {
		PPLogger logger = loggers.get(clazz);
		if (logger == null) {
			logger = new PPLogger(clazz.getSimpleName());
			loggers.put(clazz, logger);
		}
		return logger;
	}
}
