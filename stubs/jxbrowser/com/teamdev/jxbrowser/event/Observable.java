/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers of an engine, a browser or a navigation and hands each event to those of
 * its type.
 */
public abstract class Observable {
	private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

	public <E> void on(Class<E> eventType, Observer<E> observer) {
		observers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(observer);
	}

	@SuppressWarnings("unchecked")
	public <E> void fire(E event) {
		for (Observer<?> observer : observers.getOrDefault(event.getClass(), List.of())) {
			((Observer<E>) observer).on(event);
		}
	}
}
