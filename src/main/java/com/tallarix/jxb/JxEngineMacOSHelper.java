package com.tallarix.jxb;

import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out once whether this is macOS 11 or earlier. If so, it gives a delay for waiting on
 * browser processes while the engine closes.
 */
public class JxEngineMacOSHelper {

	private static final Logger logger = LoggerFactory.getLogger(JxEngineMacOSHelper.class);	
	/**
	 * Constants for the delay used on macOS to wait for the browser processes
	 * when the engine is being closed.
	 */
	private static final int MAC_OS_BIG_SUR_MAJOR_VERSION = 11;
	private static final long MAC_OS_DEFAULT_PROCESS_DELAY = 4000;
	/**
	 * A system property can override the delay in milliseconds. A missing or non-numeric value
	 * falls back to 4000 ms.
	 */
	private static final String MAC_OS_PROCESS_DELAY_ARG = "jxb.macOSDelay";
	private final boolean macOSVersionRequiresDelay;
	private long macOSProcessDelay;
	
	public JxEngineMacOSHelper() {
		macOSVersionRequiresDelay = checkMacOSMajorVersion();
		if (macOSVersionRequiresDelay) {
			configureMacOSProcessDelay();
		}
	}
	
	/**
	 * Check the version of Mac OS running on the machine to see if a delay is required
	 * when the Engine is being closed (Big Sur or earlier)
	 *
	 */
	private boolean checkMacOSMajorVersion() {	
		if(Platform.OS_MACOSX.equals(Platform.getOS())) {			
			String osVersion = System.getProperty("os.version");
	
			if (osVersion != null) {
				int majorVersionIndex = osVersion.indexOf(".");
	
				if(majorVersionIndex != -1) {
					try {
						// Only the part before the first dot counts. For example, "10.15.7" gives
						// 10, which needs the delay, and "12.6" gives 12, which does not. A
						// version with no dot gets no delay.
						int majorVersion = Integer.parseInt(osVersion.substring(0, majorVersionIndex));
						return  majorVersion <= MAC_OS_BIG_SUR_MAJOR_VERSION;
					} catch (NumberFormatException exception) {
						logger.error("Error occurred while retrieving OS version information.", exception);
					}
				}			
			}
		}
	
		return false;
	}
	
	/**
	 * Configure the MAC OS process delay with the value supplied in system properties but only use this if running on MAC OS Big Sur or below
	 */
	private void configureMacOSProcessDelay()  {
		if(macOSVersionRequiresDelay) {
			try {
				// If the property is unset, parseLong gets null and throws NumberFormatException,
				// so the default is used.
				macOSProcessDelay = Long.parseLong(System.getProperty(MAC_OS_PROCESS_DELAY_ARG));
			} catch (NumberFormatException e) {
				// failed to get the value from the system and parse it
				macOSProcessDelay = MAC_OS_DEFAULT_PROCESS_DELAY;
			}
		}
	}
	
	/**
	 * Wait for the required time on MacOS Big Sur or earlier to wait for the processes to terminate
	 *
	 */
	void macOSWaitForProcesses() throws InterruptedException {
		if(macOSVersionRequiresDelay) {
			// On versions that need no delay this returns at once. Otherwise it blocks the calling
			// thread for the whole delay.
			Thread.sleep(macOSProcessDelay);
		}
	}
}
