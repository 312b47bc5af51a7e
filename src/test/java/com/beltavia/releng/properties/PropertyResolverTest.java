/*
 * Tests PropertyResolver through its command line and through its Java API. `run` calls main in
 * this JVM and captures System.out, while `exec` starts a child JVM for the help and error paths
 * that exit. Property files live in a per-test temporary folder, and most outputs are parsed back
 * with java.util.Properties before checking them. `resolverOver` swaps files for an in-memory
 * provider, so the API tests use no disk at all.
 */
package com.beltavia.releng.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyResolverTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so names such
	 * as a.properties can repeat across tests.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * newFile throws if the name already exists in this test's folder, so each name may be written
	 * only once per test.
	 */
	private String write(final String name, final String content) throws IOException {
		final File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Runs main in this JVM and returns what it printed on System.out. */
	private static String run(final String... args) {
		// Restoring the saved stream in finally keeps later output going to the real console, even
		// when main throws.
		final PrintStream original = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PropertyResolver.main(args);
		} finally {
			System.setOut(original);
		}
		// Decodes with the platform default charset.
		return new String(out.toByteArray());
	}

	/** Runs main in a child JVM, for the paths that call System.exit; returns status, stdout, stderr. */
	private String[] exec(final String... args) throws Exception {
		// The child's classpath is only the directory or jar that PropertyResolver was loaded
		// from.
		final List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File(PropertyResolver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				PropertyResolver.class.getName()));
		command.addAll(Arrays.asList(args));
		final File out = folder.newFile();
		final File err = folder.newFile();
		// Sending output to files rather than pipes means waitFor cannot stall on a full pipe
		// buffer.
		final int status = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
		// Holds the status at index 0, stdout at 1 and stderr at 2, all as strings.
		return new String[] { String.valueOf(status), new String(Files.readAllBytes(out.toPath())),
				new String(Files.readAllBytes(err.toPath())) };
	}

	private static Properties load(final String text) throws IOException {
		final Properties properties = new Properties();
		properties.load(new StringReader(text));
		return properties;
	}

	/** A caller's provider serving the given contents by path, and null for any other path. */
	private static PropertyResolver resolverOver(final Map<String, String> files) {
		final PropertyResolver resolver = new PropertyResolver();
		// A path the map does not hold yields null, which resolve reports as an IOException in
		// resolvesThroughCallersProvider.
		resolver.setPropertyProvider(path -> files.containsKey(path)
				? new ByteArrayInputStream(files.get(path).getBytes(StandardCharsets.ISO_8859_1)) : null);
		return resolver;
	}

	@Test
	public void mergesIntoJavaPropertiesLaterFileWins() throws IOException {
		final String a = write("a.properties", "shared=a\nonly.a=1\n");
		final String b = write("b.properties", "shared=b\nonly.b=2\n");
		// The same checks run for the default mode and for explicit text mode. The size of 3
		// (shared, only.a, only.b) shows that no extra keys are printed.
		for (final Properties merged : Arrays.asList(load(run(a, b)), load(run("--mode", "text", a, b)))) {
			assertEquals("b", merged.getProperty("shared"));
			assertEquals("1", merged.getProperty("only.a"));
			assertEquals("2", merged.getProperty("only.b"));
			assertEquals(3, merged.size());
		}
	}

	@Test
	public void shellModeExpandsRenamesAndEscapes() throws IOException {
		// `${host}` is defined only in the later file, yet it is expanded. The loaded value of q
		// is a"b`c$(d)\e, because the file's doubled backslash loads as one.
		final String a = write("a.properties", "db.url-1=jdbc:${host}/db\nq=a\"b`c$(d)\\\\e\n");
		final String b = write("b.properties", "host=db.local\n");
		final String script = run("--mode", "sh", a, b);
		final List<String> lines = Arrays.asList(script.split("\r?\n"));
		assertEquals("#!/bin/sh", lines.get(0));
		// The key db.url-1 turns into db_url_1, with both the dot and the dash replaced by
		// underscores.
		assertTrue(script, lines.contains("db_url_1=\"jdbc:db.local/db\""));
		// Inside the double quotes, each of the four characters ", `, $ and \ gets a backslash in
		// front.
		assertTrue(script, lines.contains("q=\"a\\\"b\\`c\\$(d)\\\\e\""));
		assertTrue(script, lines.contains("host=\"db.local\""));
	}

	@Test
	public void xmlModeLoadsBackToMergedValues() throws IOException {
		final String a = write("a.properties", "shared=a\nonly.a=1\n");
		final String b = write("b.properties", "shared=b\n");
		final Properties merged = new Properties();
		merged.loadFromXML(new ByteArrayInputStream(run("--mode", "xml", a, b).getBytes(StandardCharsets.UTF_8)));
		assertEquals("b", merged.getProperty("shared"));
		assertEquals("1", merged.getProperty("only.a"));
		assertEquals(2, merged.size());
	}

	@Test
	public void readsXmlPropertyFilesMixedWithPlainOnes() throws IOException {
		// This XML has leading blank lines and no XML declaration. The plain file is listed later
		// and overrides its shared entry.
		final String xml = write("a.xml", "\n\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties>\n<entry key=\"shared\">xml</entry>\n<entry key=\"only.xml\">x</entry>\n</properties>\n");
		final String plain = write("b.properties", "shared=plain\n");
		final Properties merged = load(run(xml, plain));
		assertEquals("plain", merged.getProperty("shared"));
		assertEquals("x", merged.getProperty("only.xml"));
	}

	@Test
	public void expandsFileNamesFromEarlierFiles() throws IOException {
		final String a = write("a.properties", "name=c\n");
		write("c.properties", "from.c=yes\n");
		// `${name}` in the second argument expands to c from the first file. c.properties is never
		// passed itself but is still read.
		final Properties merged = load(run(a, folder.getRoot().getPath() + File.separator + "${name}.properties"));
		assertEquals("yes", merged.getProperty("from.c"));
	}

	@Test
	public void helpPrintsUsageAndExitsZero() throws Exception {
		// Help exits the JVM, so it must run in a child JVM.
		final String[] result = exec("--help");
		assertEquals("0", result[0]);
		assertTrue(result[1], result[1].startsWith("Usage: [OPTION]... [FILES]..."));
		assertTrue(result[1], result[1].contains("[sh,xml,text]"));
	}

	/** Runs main in a child JVM, asserts exit status 255 and the start of stderr; returns stdout. */
	private String assertFails(final String errorStart, final String... args) throws Exception {
		final String[] result = exec(args);
		// Every failure path checked here must exit with status 255 and print its message at the
		// start of stderr.
		assertEquals("255", result[0]);
		assertTrue(result[2], result[2].startsWith(errorStart));
		return result[1];
	}

	@Test
	public void wrongUseReportsOnStderrAndExits255() throws Exception {
		// The message prefix is followed by the option's own error text, and the usage text still
		// goes to stdout.
		final String usage = assertFails("Invalid option: Invalid option --bad", "--bad");
		assertTrue(usage, usage.contains("[sh,xml,text]"));
		assertFails("Invalid option: Invalid mode", "--mode", "csv");
		// With `--mode` and no value, only the prefix is checked.
		assertFails("Invalid option:", "--mode");
		final String missing = new File(folder.getRoot(), "missing.properties").getPath();
		// The message names the path that could not be read.
		assertFails("Unable to resolve properties: " + missing, missing);
	}

	@Test
	public void interpolatesReferences() throws IOException {
		final Map<String, String> files = new HashMap<String, String>();
		files.put("p", "a=1\nb=2\na2=${a}-nested\n");
		final PropertyResolver resolver = resolverOver(files);
		resolver.resolve("p", false);
		// Trace: `${a}` gives 1. `${a${b}}` expands the inner `${b}` first to get `${a2}`, whose
		// value `${a}-nested` is expanded again to 1-nested. Unknown `${none}` and unclosed
		// `${open` stay as written. A backslash before `$` is removed, but a backslash before n is
		// kept.
		assertEquals("1 1-nested ${none} $x \\n ${open", resolver.interpolate("${a} ${a${b}} ${none} \\$x \\n ${open"));
		final StringWriter writer = new StringWriter();
		// The reader/writer overload expands streamed text the same way.
		resolver.interpolate(new StringReader("v=${b}"), writer);
		assertEquals("v=2", writer.toString());
	}

	@Test
	public void resolvesThroughCallersProvider() throws IOException {
		final Map<String, String> files = new HashMap<String, String>();
		files.put("one", "k=1\nonly.one=x\n");
		files.put("two", "k=2\n");
		final PropertyResolver resolver = resolverOver(files);
		resolver.resolve(Arrays.asList("one", "two"), true);
		final Map<String, String> expected = new HashMap<String, String>();
		expected.put("k", "2");
		expected.put("only.one", "x");
		// The later file "two" wins on k, while only.one from "one" is kept.
		assertEquals(expected, resolver.getProperties());
		try {
			resolver.resolve("absent", true);
			fail("a provider's null must fail");
		} catch (final IOException e) {
			assertEquals("Unable to find file absent", e.getMessage());
		}
		// After clear, none of the earlier keys remain.
		resolver.clear();
		assertTrue(resolver.getProperties().isEmpty());
	}
}
