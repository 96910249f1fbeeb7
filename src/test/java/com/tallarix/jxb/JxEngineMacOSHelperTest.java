/*
 * Checks how JxEngineMacOSHelper decides on a process delay from the osgi.os and os.version system
 * properties, and the jxb.macOSDelay override. Each test sets the properties before building a
 * helper and reads its private decision fields through reflection. After each test the OS is set
 * back to linux and the override is cleared.
 */
package com.tallarix.jxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The process delay on macOS 11 or older.
 */
class JxEngineMacOSHelperTest {

	@BeforeEach
	void onMacOS() {
		System.setProperty("osgi.os", "macosx");
	}

	@AfterEach
	void backOnLinux() {
		System.setProperty("osgi.os", "linux");
		System.clearProperty("jxb.macOSDelay");
	}

	/**
	 * Returns 0 when the helper decides no delay is needed, and otherwise the delay it holds.
	 */
	private static long delayFor(String version) throws Exception {
		System.setProperty("os.version", version);
		JxEngineMacOSHelper helper = new JxEngineMacOSHelper();
		Field requiresDelay = JxEngineMacOSHelper.class.getDeclaredField("macOSVersionRequiresDelay");
		Field delay = JxEngineMacOSHelper.class.getDeclaredField("macOSProcessDelay");
		requiresDelay.setAccessible(true);
		delay.setAccessible(true);
		return requiresDelay.getBoolean(helper) ? delay.getLong(helper) : 0;
	}

	@Test
	void bigSurOrOlderWaitsTheDefaultAndNewerOrUndottedVersionsDoNot() throws Exception {
		// Versions 10.15.7 and 11.7 get the 4000 ms default, 12.6 gets none, and a plain "11" with
		// no dot gets none either.
		assertEquals(4000, delayFor("10.15.7"));
		assertEquals(4000, delayFor("11.7"));
		assertEquals(0, delayFor("12.6"));
		assertEquals(0, delayFor("11"));
	}

	@Test
	void propertyOverridesTheDelayAndTheWaitTakesIt() throws Exception {
		// With a 300 ms override and version 11.2, which needs a delay, the wait must last at
		// least 300,000,000 ns.
		System.setProperty("jxb.macOSDelay", "300");
		System.setProperty("os.version", "11.2");
		long start = System.nanoTime();
		new JxEngineMacOSHelper().macOSWaitForProcesses();
		assertTrue(System.nanoTime() - start >= 300_000_000L);
	}
}
