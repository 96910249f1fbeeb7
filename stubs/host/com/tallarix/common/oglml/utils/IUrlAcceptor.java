/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.utils;

public interface IUrlAcceptor {
	void setUrl(String url);
}
