/*
 * Contract for opening a property source, named by path, as a byte stream.
 */
package com.beltavia.releng.properties;

import java.io.IOException;
import java.io.InputStream;

public interface PropertyProvider {

	/**
	 * The resolver reading this stream closes it once loaded.
	 */
	InputStream provideProperties(String path) throws IOException;

}
