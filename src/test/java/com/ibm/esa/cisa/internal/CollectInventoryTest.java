/*
 * These tests run CollectInventory's main in a child JVM through run, which points the collection
 * library at input files each test writes and returns the exit status with the combined output.
 * They cover full collection with its XML and delta cache, delta runs against that cache, exit
 * statuses for help and usage mistakes, and a logger level that sends library records to the cisa
 * log. They read and write fixed paths under /var/esa/data and /var/esa/log, so those paths must
 * be writable. The delta cache there carries over from one run and test to the next.
 */
package com.ibm.esa.cisa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.cisa.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs collect_inventory as a user does, in its own JVM, since main ends in System.exit; the
 * collection library reads input files that each test writes.
 */
public class CollectInventoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each child run gets these paths as system properties.
	 */
	private File status;
	private File cpuinfo;
	/**
	 * This holds the output of the last run; it serves as the assertion message, so a failure
	 * shows it.
	 */
	private String output;

	@Before
	public void writeInput() throws Exception
	{
		status = folder.newFile("status");
		// The two stanzas give two resources. "<beta>" checks XML escaping, and the indented "
		// more" continues Description.
		Files.writeString(status.toPath(), "Package: alpha\nVersion: 1.0 <beta>\nDescription: first\n more\n\nPackage: beta\n");
		cpuinfo = folder.newFile("cpuinfo");
		Files.writeString(cpuinfo.toPath(), "processor\t: 0\nmodel name\t: Test CPU\n");
	}

	@Test
	public void fullCollectionWritesOutputAndDeltaCache() throws Exception
	{
		File out = new File(folder.getRoot(), "sw.xml");
		assertEquals(0, run("-t", "sw", "-m", "full", "-f", out.getPath()));
		assertTrue(output, output.contains("Software " + Messages.cisa_collectInventory_command_collect_full));
		assertTrue(output, output.contains(Messages.cisa_collectInventory_command_success));
		String xml = Files.readString(out.toPath());
		assertTrue(xml, xml.contains("schemaVersion=\"2.0\""));
		// Escaping turns <beta> into &lt;beta&gt;. The continuation line is trimmed and joined
		// with a newline, giving "first\nmore".
		assertTrue(xml, xml.contains("<property name=\"Version\">1.0 &lt;beta&gt;</property>"));
		assertTrue(xml, xml.contains("<property name=\"Description\">first\nmore</property>"));
		assertTrue(xml, xml.contains("<property name=\"Package\">beta</property>"));
		Matcher timestamp = Pattern.compile("timestamp=\"([^\"]+)\"").matcher(xml);
		assertTrue(timestamp.find());
		// The cache holds a serialized Date equal to the collection timestamp. Instant.toString
		// keeps the milliseconds, so the parsed attribute compares equal.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(DATA, "cisaSWDelta.ser"))))
		{
			assertEquals(Date.from(Instant.parse(timestamp.group(1))), in.readObject());
		}

		// Without -f, the hardware XML goes to cisaHW.xml in the data folder.
		assertEquals(0, run("-t", "hw", "-m", "full"));
		assertTrue(output, output.contains("Hardware " + Messages.cisa_collectInventory_command_collect_full));
		assertTrue(Files.readString(new File(DATA, "cisaHW.xml").toPath()).contains("<property name=\"model name\">Test CPU</property>"));
		assertTrue(new File(DATA, "cisaHWDelta.ser").exists());
	}

	@Test
	public void deltaCollectsOnlyWhatChangedSinceTheCache() throws Exception
	{
		File out = new File(folder.getRoot(), "sw.xml");
		// With no cache, a delta falls back to a full collection and says so.
		new File(DATA, "cisaSWDelta.ser").delete();
		assertEquals(0, run("-t", "sw", "-m", "delta", "-f", out.getPath()));
		assertTrue(output, output.contains(Messages.cisa_using_full_instead));
		assertTrue(Files.readString(out.toPath()).contains("alpha"));

		// status has not changed since the cached timestamp, so this delta has no resources.
		assertEquals(0, run("-t", "sw", "-m", "delta", "-f", out.getPath()));
		assertTrue(output, output.contains("Software " + Messages.cisa_collectInventory_command_collect_delta));
		assertFalse(Files.readString(out.toPath()).contains("<resource>"));

		// An mtime one minute after now is later than the cached timestamp of the last run, so the
		// next delta reads the file again.
		status.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals(0, run("-t", "sw", "-m", "delta", "-f", out.getPath()));
		assertTrue(Files.readString(out.toPath()).contains("alpha"));
	}

	@Test
	public void helpAndMistakesGiveTheirExitStatus() throws Exception
	{
		// Exit statuses: 0 for help, 3 for an unknown flag or mode, 4 for a missing -m or an extra
		// argument, 2 for -f without a value, and 5 for a folder that does not exist.
		assertEquals(0, run("-h"));
		assertTrue(output, output.contains("-f: write results to this file"));
		assertEquals(3, run("-x"));
		assertTrue(output, output.contains(Messages.cisa_collectInventory_command_unrecognized_flag));
		assertEquals(3, run("-t", "sw", "-m", "half"));
		assertEquals(4, run("-t", "sw"));
		assertTrue(output, output.contains(Messages.cisa_collectInventory_command_incorrect_usage));
		assertEquals(4, run("-t", "sw", "-m", "full", "-f", "a.xml", "b.xml"));
		assertEquals(2, run("-t", "sw", "-m", "full", "-f"));
		assertTrue(output, output.contains(Messages.cisa_collectInventory_command_few_args));
		assertEquals(5, run("-t", "sw", "-m", "full", "-f", folder.getRoot() + "/missing/sw.xml"));
		assertTrue(output, output.contains(Messages.cisa_collectInventory_command_wrong_file));
	}

	@Test
	public void loggerLevelFromEsacliPropertiesSendsLibraryRecordsToCisaLog() throws Exception
	{
		Path properties = Paths.get(DATA.getPath(), "esacli.properties");
		// The file is shared under the data folder, so its contents are saved here and restored in
		// finally.
		byte[] saved = Files.exists(properties) ? Files.readAllBytes(properties) : null;
		try
		{
			Files.writeString(properties, "collect_inventory_cisa_logger=FINE\n");
			assertEquals(0, run("-t", "hw", "-m", "full"));
			String log = Files.readString(Paths.get("/var/esa/log/cisaLog.xml"));
			assertTrue(log, log.contains("<logger>com.ibm.sysmgmt.resource.collection"));
			// cpuinfo holds one stanza, so the library logs one hardware resource.
			assertTrue(log, log.contains("Collected 1 resources of type default.Hardware"));
		}
		finally
		{
			// Null means the file did not exist before, so it is removed.
			if (saved == null)
			{
				Files.delete(properties);
			}
			else
			{
				Files.write(properties, saved);
			}
		}
	}

	private int run(String... args) throws Exception
	{
		// The child's only classpath entry is the folder or jar that holds CollectInventory.
		List<String> command = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java",
			"-Dresource.collection.default.SoftwareFixes=" + status,
			"-Dresource.collection.default.Hardware=" + cpuinfo,
			"-cp", CollectInventory.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
			CollectInventory.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe; stderr is
		// merged into it.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private static final File DATA = new File("/var/esa/data");
}
