package com.teamdev.jxbrowser.engine;

/**
 * Makes a stand-in engine behind the licence check, for tests only.
 */
public final class TestEngines {

	private TestEngines() {
	}

	/**
	 * Each call makes a new engine; TestHost hands it to the engine manager.
	 */
	public static Engine newEngine() {
		return new Engine();
	}
}
