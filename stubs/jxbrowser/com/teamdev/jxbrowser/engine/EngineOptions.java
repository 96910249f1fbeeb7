/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * What an engine is started with.
 */
public final class EngineOptions {
	private final RenderingMode renderingMode;
	private final List<String> switches = new ArrayList<>();
	private String licenseKey;
	private PasswordStore passwordStore;
	private Path chromiumDir;
	private int remoteDebuggingPort;

	private EngineOptions(RenderingMode renderingMode) {
		this.renderingMode = renderingMode;
	}

	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder(new EngineOptions(renderingMode));
	}

	/**
	 * Only the licence key can be read back in this stub; JxBrowser's options also give back the
	 * rendering mode and the other settings the builder takes.
	 */
	public String licenseKey() {
		return licenseKey;
	}

	public static final class Builder {
		private final EngineOptions options;

		private Builder(EngineOptions options) {
			this.options = options;
		}

		public Builder licenseKey(String licenseKey) {
			options.licenseKey = licenseKey;
			return this;
		}

		public Builder passwordStore(PasswordStore passwordStore) {
			options.passwordStore = passwordStore;
			return this;
		}

		public Builder chromiumDir(Path chromiumDir) {
			options.chromiumDir = chromiumDir;
			return this;
		}

		public Builder addSwitch(String chromiumSwitch) {
			options.switches.add(chromiumSwitch);
			return this;
		}

		public Builder remoteDebuggingPort(int port) {
			options.remoteDebuggingPort = port;
			return this;
		}

		public EngineOptions build() {
			return options;
		}
	}
}
