package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the monitoring agent's reflection helper: calls a method without arguments, or
 * reads a field, by name, private ones and those of superclasses included.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** Calls the method; accessible tells whether one that isn't public may be called. */
	public static Object invokeMethodOnObject(final Object object, final String methodName, final boolean accessible,
			final IModuleFeedbackChannel feedback) throws Exception {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			for (final Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterTypes().length == 0) {
					method.setAccessible(accessible);
					return method.invoke(object);
				}
			}
		}
		throw new NoSuchMethodException(object.getClass().getName() + "." + methodName + "()");
	}

	/** Reads the field, looking for it in type first. */
	public static Object getFieldValueOfObject(final Class<?> type, final Object object, final String fieldName)
			throws Exception {
		for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
			for (final Field field : owner.getDeclaredFields()) {
				if (field.getName().equals(fieldName)) {
					field.setAccessible(true);
					return field.get(object);
				}
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + fieldName);
	}
}
