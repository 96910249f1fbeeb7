/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

public interface IMustBeClosed {
	void close();
}
