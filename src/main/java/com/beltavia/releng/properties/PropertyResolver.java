package com.beltavia.releng.properties;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertyResolver {
	
	private final Properties properties = new Properties();
	
	/** Names whose values are being expanded, to report a reference cycle. */
	private final Set<String> expanding = new HashSet<String>();
	
	private PropertyProvider propertyProvider = new PropertyProvider() {
		
		public InputStream provideProperties(final String path) throws IOException {
			return new FileInputStream(path);
		}
	};
	
	private enum OutputMode {
		SHELL("sh"),
		XML("xml"),
		PLAINTEXT("text");
		
		
		private final String arg;
		
		private OutputMode(final String cmdArg) {
			arg = cmdArg;
		}
	
		public static OutputMode fromString(final String mode) {
			for (OutputMode outputMode : OutputMode.values()) {
				if (outputMode.arg.equals(mode)) {
					return outputMode;
				}
			}
			return null;
		}
	}
	
	private static class ProgramOptions {
		private final List<String> propertyFiles = new ArrayList<String>();
		private OutputMode mode = OutputMode.PLAINTEXT;
	}
	
	private static void printUsage() {
		System.out.println("Usage: [OPTION]... [FILES]...");
		System.out.println("Merges all property files outputs the result. Property files listed last");
		System.out.println("will override properties defined first.");
		System.out.println();
		System.out.println("Options:");
		
		System.out.println("  --mode       Output mode of the properties. This can be one of");
		System.out.print("               [");
		Iterator<OutputMode> iter = EnumSet.allOf(OutputMode.class).iterator();
		while (iter.hasNext()) {
			System.out.print(iter.next().arg);
			if (iter.hasNext()) {
				System.out.print(",");
			}
		}
		System.out.println("]");
	}
	
	private static ProgramOptions parseArguments(final String... args) {
		final ProgramOptions result = new ProgramOptions();
		
		Iterator<String> iter = Arrays.asList(args).iterator();
		while(iter.hasNext()) {
			String arg = iter.next();
			// Null entries are skipped so a sparse argument array does not fail.
			if (arg == null) {
				continue;
			}
			
			arg = arg.trim();
			if (arg.startsWith("-")) {
				if ("--mode".equals(arg)) {
					// Throws NoSuchElementException when --mode is the last argument; main reports
					// it as an invalid option.
					result.mode = OutputMode.fromString(iter.next());
					if (result.mode == null) {
						throw new IllegalArgumentException("Invalid mode");
					}
				} else if ("--help".equals(arg)) {
					printUsage();
					System.exit(0);
				} else {
					throw new IllegalArgumentException("Invalid option " + arg);
				}
			} else {
				result.propertyFiles.add(arg);
			}
		}
		
		return result;
	}
	
	private static void printErrCause(final Throwable e) {
		Throwable cause = e.getCause();
		while (cause != null) {
			System.err.println(" > " + cause.getMessage());
			cause = cause.getCause();
		}
	}
	/**
	 * Take in a number of property files and convert them to the specified format and 
	 * outputs them to the standard output.
	 * @param args the options and the property files to merge
	 */
	public static void main(final String... args) {
		ProgramOptions options = null;
		try {
			options = parseArguments(args);
		} catch (Exception e) {
			System.err.println("Invalid option: " + e.getMessage());
			printErrCause(e);
			printUsage();
			// Exits here, so options is never null past this point.
			System.exit(-1);
		}
		final PropertyResolver resolver = new PropertyResolver();
		try {		
			resolver.resolve(options.propertyFiles, true);
			switch (options.mode) {
			case PLAINTEXT:
				resolver.printJavaProperties(System.out);
				break;
			case SHELL:
				resolver.printShellProperties(System.out);
				break;
			case XML:
				resolver.printJavaXmlProperties(System.out);
				break;
			default:
				System.err.println("Unsupported mode: " +  options.mode);
				System.exit(-1);
			}
		} catch (IOException e) {
			System.err.println("Unable to resolve properties: " + e.getMessage());
			printErrCause(e);
			System.exit(-1);
		}
	}
		
	public String interpolate(final String string) throws IOException {
		final StringWriter writer = new StringWriter();
		interpolate(new StringReader(string), writer);
		return writer.getBuffer().toString();
	}
	
	/**
	 * Interpolate any of the variables detected in the input stream
	 * @param reader the reader to read the input from
	 * @param writer the writer where the interpolated value will be written to
	 * @throws IOException if something bad happens with the streams
	 */
	public void interpolate(final Reader reader, final Writer writer) throws IOException {
		final BufferedWriter bwriter = new BufferedWriter(writer);
		final boolean propertyClosed = interpolateInternal(reader, bwriter);
		
		// A stray closing brace stopped the internal pass, so write it back out
		// and copy the rest of the stream as is
		if (propertyClosed) {
			bwriter.write('}');
		}
		
		// After a stray '}' the remaining text is copied without any interpolation.
		for (int character = reader.read(); character != -1; character = reader.read()) {
			bwriter.write(Character.toChars(character));
		}
		bwriter.flush();
	}
	
	/**
	 * Interpolate any of the variables detected in the input stream. This method returns true if there 
	 * the property is closed or false if it was not closed.
	 * @param reader the reader to read the input from
	 * @param writer the writer where the interpolated value will be written to
	 * @return true if the property was properly closed, false otherwise
	 * @throws IOException if something bad happens with the streams
	 */
	private boolean interpolateInternal(final Reader reader, final Writer writer) throws IOException {
		int character;
		// Stops at EOF or at an unescaped '}', which is how a nested call finds the end of a
		// property name.
		for (character = reader.read(); character != -1 && character != '}'; character = reader.read()) {
			if (character == '\\') {
				// An escaped '$' is written without its backslash; any other escaped character
				// keeps the backslash.
				character = reader.read();
				if (character != '$') {
					writer.write('\\');
				}				
			} else if (character == '$') {
				character = reader.read();
				if (character == '{') {
					// We have found a property, resolve it
					final StringWriter propertyNameWriter = new StringWriter();
					// The name is itself interpolated, so ${a${b}} looks up "a" followed by the
					// value of b.
					final boolean propertyClosed = interpolateInternal(reader, propertyNameWriter);
					final String propertyName = propertyNameWriter.getBuffer().toString();
					if (propertyClosed) {
						final String propertyValue = properties.getProperty(propertyName);
						// Unknown names are written back unchanged as ${name}, so the output stays
						// re-resolvable.
						if (propertyValue == null) {
							writer.write("${");
							writer.write(propertyName);
							writer.write('}');
						} else if (!expanding.add(propertyName)) {
							throw new IOException("Circular reference to property " + propertyName);
						} else {
							// Values are expanded recursively; a name met again within its own expansion
							// is a cycle and fails above.
							try {
								writer.write(interpolate(propertyValue));
							} finally {
								expanding.remove(propertyName);
							}
						}
						continue;
					} else {
						// We reached EOF and we haven't closed the stream
						writer.write("${");
						writer.write(propertyName);
						continue;
					}
				} else {
					// It wasn't a { so just write the $ out
					writer.write('$');
				}
			}
			// A trailing '\' or '$' leaves nothing more to write
			if (character == -1) {
				break;
			}
			// Write the character out
			writer.write(Character.toChars(character));
		}
		writer.flush();
		// True only when a '}' ended the loop, meaning the caller's ${ was closed.
		return character == '}';
	}

	public void clear() {
		properties.clear();
	}
	
	/**
	 * Resolves all property files in the given list replacing all {@link #interpolate(String) interpolatable} strings
	 * in the list if required.
	 * @param propertyFiles the list of property files to resolve
	 * @param interpolateNames true if the string names should be interpolated, false otherwise
	 * @throws IOException if the property files cannot be found
	 */
	public void resolve(final List<String> propertyFiles, final boolean interpolateNames) throws IOException {
		for (final String propertyFile : propertyFiles) {
			resolve(propertyFile, interpolateNames);
		}
	}
	
	public void resolve(final String propertyFile, final boolean interpolateName) throws IOException {
		String interpolatedPropertyFile = propertyFile;
		if (interpolateName) {
			// The file path itself may hold ${name} references, resolved against properties loaded
			// from earlier files only.
			interpolatedPropertyFile = interpolate(propertyFile);
		}
		InputStream stream = propertyProvider.provideProperties(interpolatedPropertyFile);
		if (stream == null) {
			throw new IOException("Unable to find file " + propertyFile);
		}
		// Reset the stream back to the initial value so that we can reuse it later
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		try {
			// The leading whitespace scan must fit within the 1024-byte mark limit, or reset fails
			// with an IOException.
			stream.mark(1024);
			int character = stream.read();
			while (Character.isWhitespace(character)) {
				character = stream.read();
			}
			stream.reset();
		
			final Properties newProperties = new Properties();
			// A first non-whitespace byte of '<' selects the XML loader; anything else, including an
			// empty stream, is read as a plain properties file.
			if (character == '<') {
				newProperties.loadFromXML(stream);
			} else {
				newProperties.load(stream);
			
			}
			// Later files overwrite keys from earlier ones, so the order of the file list decides
			// which value wins.
			properties.putAll(newProperties);
		} finally {
			stream.close();
		}
	}
	
	public Map<?, ?> getProperties() {
		// A read-only view: callers see later changes but cannot write through it.
		return Collections.unmodifiableMap(properties);
	}
	
	public void printJavaProperties(final Writer writer) throws IOException {
		properties.store(writer, "merged properties");
	}
	
	public void printJavaProperties(final OutputStream stream) throws IOException {
		// No flush or close here; store flushes the writer itself.
		printJavaProperties(new OutputStreamWriter(stream));
	}
	
	public void printJavaXmlProperties(final OutputStream stream) throws IOException {
		properties.storeToXML(stream, "merged properties");
	}
	
	public void printShellProperties(final OutputStream stream) throws IOException {
		printShellProperties(new PrintWriter(stream));
	}
		
	public void printShellProperties(final Writer writer) throws IOException {
		final PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println("#!/bin/sh");
		for (final Map.Entry<?, ?> entry : properties.entrySet()) {
			String key = String.valueOf(entry.getKey());
			// Values are interpolated at output time, so references may point to keys from any
			// file.
			String value = interpolate(String.valueOf(entry.getValue()));			

			// Every character outside shell identifier rules becomes '_', e.g. "db.url-1" gives
			// "db_url_1"; distinct keys can collide.
			key = key.replaceAll("[^A-Za-z0-9_]", "_");
			
			// Backslashes are doubled first so escapes added by the next replacements are not
			// doubled again.
			value = value.replace("\\", "\\\\");
			value = value.replace("\"", "\\\"");
			// Only the "$(" form is escaped, so $name expansion inside the double quotes still
			// happens.
			value = value.replace("$(", "\\$(");
			value = value.replace("`", "\\`");

			printWriter.print(key);
			printWriter.print("=\"");
			printWriter.print(value);
			printWriter.println("\"");
		}
		// Needed because the PrintWriter buffers and is not closed here.
		printWriter.flush();
	}

	/**
	 * Set the property provider used to supply the property files.
	 * @param propertyProvider the provider
	 */
	public void setPropertyProvider(final PropertyProvider propertyProvider) {
		this.propertyProvider = propertyProvider;
	}	
}
