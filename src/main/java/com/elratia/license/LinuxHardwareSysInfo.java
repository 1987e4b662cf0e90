/*
 * Collects a Linux host's hardware fingerprint: computer name, CPU model and specification, total
 * memory, system partition UUID and a disk serial number. It runs uname and a udev tool, and reads
 * /proc files and /dev/disk/by-uuid. Command and file output is streamed line by line into
 * onParseCommandLine, which uses a context tag to route each line into the shared fields, the
 * CPUInfo or a per-device DeviceInfo. gatherHardwareInfo drives the collection, then sanitises
 * each value and records errors for mandatory items; results are kept only after a fully
 * successful pass. getAllElements and getAllElementNames expose the values and their labels in
 * matching order.
 */
package com.elratia.license;

import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The LinuxHardwareSysInfo class encapsulates system information about
 * the host operating system hardware.
 */
final class LinuxHardwareSysInfo extends HardwareSysInfo
{
	/**
	 * Compile-time switch; while false, every debug print and the state dump are skipped.
	 */
	private static final boolean debug                      = false;

	/**
	 * Set only after a pass in which every mandatory item was found; a failed pass leaves it false
	 * so the next call collects everything again.
	 */
	private boolean					haveGatheredInfo;
	private String					computerName;
	private String					driveSerialNumber;
	private String					cpuName;
	private String					cpuSpec;
	private String					systemPartitionUUID;
	private String					totalMemory;
	private CPUInfo					cpuInfo;
	/**
	 * Keyed by device path in insertion order, so disks derived from root partitions come before
	 * boot ones and /dev/sda comes last; that order decides which serial number wins.
	 */
	private Map<String, DeviceInfo>	devices;
	private List<String>			rootPartitions;
	private List<String>			bootPartitions;
	private List<String>			defaultPartitions;

	/**
	 * Searched in this order; within each directory udevadm is tried before udevinfo.
	 */
	private static final String[]	UDEVADMIN_PATH            =
															{ "/sbin", "/usr/sbin", "/usr/bin", "/bin" };

	/**
	 * Location of the udev tool, resolved on first use and reused afterwards.
	 */
	private Path					udevUtil;

	/**
	 * Fallback disk: /dev/sda is queried through its sysfs block path, and /dev/sda1 is the last
	 * partition tried in the UUID search.
	 */
	private static final String		DEFAULT_DISK_DEV          = "/dev/sda";
	private static final String		DEFAULT_DISK_BLOCKDEV     = "/sys/block/sda";
	private static final String		DEFAULT_DISK_PARTITION    = "/dev/sda1";

	protected LinuxHardwareSysInfo(String originalSeed, boolean debugMode)
	{
		super(originalSeed, debugMode);
		haveGatheredInfo = false;
	}

	/**
	 * Resets every collected value so a retry after a failed pass starts clean; the default list
	 * always holds /dev/sda1 as the final UUID fallback.
	 */
	private void initGatheredInfo()
	{
		computerName = "";
		driveSerialNumber = "";
		cpuName = "";
		cpuSpec = "";
		systemPartitionUUID = "";
		totalMemory = "";
		cpuInfo = new CPUInfo();
		rootPartitions = new ArrayList<String>();
		bootPartitions = new ArrayList<String>();
		defaultPartitions = new ArrayList<String>();
		defaultPartitions.add(DEFAULT_DISK_PARTITION);
		devices = new LinkedHashMap<String, DeviceInfo>();
	}

	/**
	 * Debug-only dump of the collected state, devices numbered in map order.
	 */
	private void dumpGatheredInfo()
	{
		System.out.println("> computerName=" + computerName);
		System.out.println("> systemPartitionUUID=" + systemPartitionUUID);
		System.out.println("> driveSerialNumber=" + driveSerialNumber);
		System.out.println("> totalMemory=" + totalMemory);
		System.out.println("> cpuInfo[0]=" + cpuInfo);
		System.out.println("> root partition candidates=" + Arrays.toString(rootPartitions.toArray()));
		System.out.println("> boot partition candidates=" + Arrays.toString(bootPartitions.toArray()));
		System.out.println("> default partition candidates=" + Arrays.toString(defaultPartitions.toArray()));
		int i = 0;
		for (String dev : devices.keySet())
		{
			System.out.println("> device[" + (i++) + "]=" + devices.get(dev));
		}
	}

	/**
	 * Used to gather all of the hardware info encapsulated in this <code>LinuxHardwareSysInfo</code> object.
	 *
	 * @return <tt>true</tt> if all mandatory info was retrieved, <tt>false</tt> if not
	 */
	protected boolean gatherHardwareInfo()
	{
		// Determine if we've already gotten the info.
		if (haveGatheredInfo)
		{
			// Results of an earlier fully successful pass are reused without reading anything
			// again.
			return true;
		}

		initGatheredInfo();

		boolean bMandatoryItemCollectionFailed = false;

		// Get the computer name
		String unameError = CommandRunner.runCommand(Arrays.asList(new String[]
		{ "uname", "-n" }), this, "uname");

		// Get CPU information
		String cpuError = CommandRunner.readTextFile("/proc/cpuinfo", this, "cpuinfo");

		// Get RAM information
		String memError = CommandRunner.readTextFile("/proc/meminfo", this, "meminfo");

		// Find the partition uuid of the system partition
		systemPartitionUUID = findSystemPartitionUUID();

		// Get the drive serial number
		findDiskSerialNumber();

		// The commands above fill computerName, cpuInfo and totalMemory through
		// onParseCommandLine; each mandatory check fails on a reported error or on a value that is
		// empty after sanitising, and then clears the field.
		if (!unameError.isEmpty() || (computerName = sanitiseElement(computerName, false)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: mandatory item collection failed: Failed to discover computer name.");
			}
			appendError("Failed to discover computer name");
			appendError(unameError);
			bMandatoryItemCollectionFailed = true;
			computerName = "";
		}
		if (!cpuError.isEmpty() || (cpuName = sanitiseElement(cpuInfo.getModel(), true)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: mandatory item collection failed: Failed to discover CPU information.");
			}
			appendError("Failed to discover CPU information");
			appendError(cpuError);
			bMandatoryItemCollectionFailed = true;
			cpuName = "";
		}
		// Fall back to the CPU type when no specification is available
		if (!cpuError.isEmpty() || (cpuSpec = sanitiseElement(cpuInfo.getSpecification(), true)).isEmpty()
				&& (cpuSpec = sanitiseElement(cpuInfo.getType(), true)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: mandatory item collection failed: Failed to discover CPU information.");
			}
			// Reached when cpuinfo failed or when both the specification and the fallback type are
			// empty; because && binds tighter than ||, the vendor or platform type is tried only
			// when the specification sanitises to empty.
			appendError("Failed to discover CPU information");
			appendError(cpuError);
			bMandatoryItemCollectionFailed = true;
			cpuSpec = "";
		}
		// The MemTotal value, e.g. "16384kb", also goes through abbreviation.
		if (!memError.isEmpty() || (totalMemory = sanitiseElement(totalMemory, true)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: mandatory item collection failed: Failed to discover system memory.");
			}
			appendError("Failed to discover system memory");
			appendError(memError);
			bMandatoryItemCollectionFailed = true;
			totalMemory = "";
		}
		// The lookup is repeated and its sanitised result replaces the raw one; a missing UUID or
		// drive serial is not mandatory and just leaves that element empty.
		if ((systemPartitionUUID = sanitiseElement(findSystemPartitionUUID(), false)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: unable to find system partition uuid: " + findSystemPartitionUUID());
			}
		}
		if ((driveSerialNumber = sanitiseElement(driveSerialNumber, false)).isEmpty())
		{
			if (debug)
			{
				System.out.println("getHardwareInfo: unable to find system drive serial number: " + driveSerialNumber);
			}
		}

		// A false return means errors were appended, and the next call re-collects everything.
		haveGatheredInfo = !bMandatoryItemCollectionFailed;
		if (debug)
		{
			dumpGatheredInfo();
		}
		return haveGatheredInfo;
	}

	/**
	 * Per-line callback for command and file output; the context tag names the source. A false
	 * return means the wanted data is in hand. Lines that are empty or carry a null or empty
	 * context are passed over.
	 */
	public boolean onParseCommandLine(String line, String context, int lineNumber)
	{
		boolean bContinue = true;
		String[] nval;
		if (debug)
		{
			System.out.println("[" + lineNumber + "] (" + context + "): " + line);
		}

		if (context == null || context.isEmpty() || line.isEmpty())
		{
			// filter nothing
		}
		else if (context.equals("uname") && computerName.isEmpty())
		{
			// Only the first non-empty uname line is used, since the field is no longer empty
			// afterwards.
			computerName = standardizeComputerName(line.trim());
			bContinue = false;
		}
		else if (context.equals("cpuinfo"))
		{
			// Splits at the first colon, e.g. "cpu family\t: 6" gives key "cpu family" and value
			// "6"; a line with no key or nothing after the colon is ignored.
			int colon = line.indexOf(':');
			if (colon > 0 && (colon + 1) < line.length())
			{
				cpuInfo.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				// Reading stops once model, family and stepping, or machine, are known; CPUInfo
				// keeps the first value per key, so later processor blocks cannot overwrite it.
				bContinue = !cpuInfo.haveSpecification();
			}
		}
		else if (context.startsWith("meminfo"))
		{
			// E.g. "MemTotal:       16384 kB" becomes "16384kb"; a line with more than one colon
			// splits into more than two parts and is skipped.
			nval = line.split(":");
			if (nval.length == 2)
			{
				String name = nval[0].trim(), value = nval[1].trim();
				if (name.equals("MemTotal"))
				{
					StringBuilder mem = new StringBuilder(value);
					StringUtils.removeCharAll(mem, ' ', 0);
					totalMemory = mem.toString().toLowerCase();
					bContinue = false;
				}
			}
		}
		else if (context.startsWith("/dev/"))
		{
			// Lines from udev environment queries, tagged with the device path; only devices
			// registered by findDiskSerialNumber are filled.
			DeviceInfo device = devices.get(context);
			if (device != null)
			{
				// E.g. "ID_TYPE=disk"; a value that itself contains '=' splits into more than two
				// parts and is dropped. Reading stops once serial, short serial and type are all
				// set.
				nval = line.split("=");
				if (nval.length == 2)
				{
					device.set(nval[0].trim(), nval[1].trim());
					bContinue = !device.isFullySpecified();
				}
			}
		}
		return bContinue;
	}

	/**
	 * Gets an array of all the elements in this <code>HardwareSysInfo</code> object.
	 */
	protected String[] getAllElements()
	{
		// allElements is inherited; while it is null a fresh array of the current values is built
		// on each call, in the same order as getAllElementNames.
		if (allElements == null)
		{
			return new String[] {						// Order: /rules/host rules
					computerName,						//	computer name
					cpuName,							//	CPU name
					cpuSpec,							//	CPU specification
					systemPartitionUUID,				//	System partition ID
					totalMemory,						//	Total Memory
					driveSerialNumber					//	Drive serial number
			};
		}
		else
		{
			return allElements;
		}
	}

	/**
	 * Gets an array of all the element names in this <code>HardwareSysInfo</code> object.
	 */
	protected String[] getAllElementNames()
	{
		if (allElementNames == null)
		{
			// Labels are built once and cached; their order must match getAllElements.
			allElementNames = new String[]
			{ "Computer Name", "CPU Name", "CPU Spec", "Partition UUID", "Total Memory", "Drive Serial Number" };
		}
		return allElementNames;
	}

	/**
	 * Sanitizes an element -- this is done by first removing
	 * certain invalid characters and then optionally replacing sub strings
	 * with an "abbreviated form"
	 */
	private String sanitiseElement(String element, boolean abbrev)
	{
		if ((element == null) || (element.isEmpty()))
		{
			return "";
		}
		// E.g. "Intel-Core_i7 #1" becomes "IntelCorei7 1"; abbreviation is applied only when
		// abbrev is true.
		StringBuilder sb = new StringBuilder(element.trim());
		StringUtils.removeCharAll(sb, '#', 0);
		StringUtils.removeCharAll(sb, '-', 0);
		StringUtils.removeCharAll(sb, '_', 0);
		if (abbrev)
		{
			return replaceSubStringsWithAbbrevs(sb.toString(), 1, true, null);
		}
		return sb.toString();
	}

	/**
	 * Returns the prefix plus the name of the by-uuid link whose resolved target equals the given
	 * device path, with dashes removed, e.g. prefix "r" and link "1a2b-3c4d" give "r1a2b3c4d".
	 * Returns null for a null name or no match; I/O errors reach the caller.
	 */
	private String getPartitionUUID(String name, String prefix) throws IOException
	{
		if (name != null)
		{
			Path file = FileSystems.getDefault().getPath(name);
			DirectoryStream<Path> dir = null;
			try
			{
				dir = Files.newDirectoryStream(FileSystems.getDefault().getPath("/dev/disk/by-uuid"));
				for (Path entry : dir)
				{
					if (Files.isSymbolicLink(entry) && file.equals(entry.toRealPath()))
					{
						StringBuilder b = new StringBuilder(prefix);
						b.append(entry.getFileName());
						StringUtils.removeCharAll(b, '-', 0);
						return b.toString();
					}
				}
			}
			finally
			{
				// Closes the directory stream both on the early return and when an exception is
				// thrown.
				if (dir != null)
					dir.close();
			}
		}
		return null;
	}

	/**
	 * Reads /proc/mounts only while both lists are empty, so later calls reuse the first result;
	 * returns false if reading failed, and the lists may then be partly filled.
	 */
	private boolean findSystemPartitionCandidates()
	{
		boolean result = true;
		if (rootPartitions.isEmpty() && bootPartitions.isEmpty())
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Columns are split on single spaces: device first, then mount point; only
					// /dev/ devices mounted at / or /boot are kept.
					String[] cols = line.split(" ");
					if (cols.length > 2)
					{
						String device = cols[0].trim(), mountPoint = cols[1].trim();
						if (device.startsWith("/dev/"))
						{
							if (mountPoint.equals("/"))
							{
								rootPartitions.add(device);
							}
							else if (mountPoint.equals("/boot"))
							{
								bootPartitions.add(device);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				result = false;
			}
			finally
			{
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Throwable e)
				{

				}
			}
		}
		return result;
	}

	/**
	 * Tries root partitions, then boot, then /dev/sda1, tagging the UUID with "r", "b" or "d" so
	 * its source is part of the value; an IOException from any lookup ends the search with null.
	 */
	private String findSystemPartitionUUID()
	{
		String uuid = null;
		if (findSystemPartitionCandidates())
		{
			try
			{
				for (String dev : rootPartitions)
				{
					if ((uuid = getPartitionUUID(dev, "r")) != null)
					{
						break;
					}
				}
				if (uuid == null)
				{
					for (String dev : bootPartitions)
					{
						if ((uuid = getPartitionUUID(dev, "b")) != null)
						{
							break;
						}
					}
				}
				if (uuid == null)
				{
					for (String dev : defaultPartitions)
					{
						if ((uuid = getPartitionUUID(dev, "d")) != null)
						{
							break;
						}
					}
				}
			}
			catch (IOException e)
			{

			}
		}
		return uuid;
	}

	private String runUdevUtilCommand(String[] args, HardwareSysInfo lineFilter, String context)
	{
		String result = null;
		if (udevUtil == null)
		{
			for (String path : UDEVADMIN_PATH)
			{
				Path util = FileSystems.getDefault().getPath(path, "udevadm");
				if (Files.isExecutable(util))
				{
					udevUtil = util.toAbsolutePath();
					break;
				}
				util = FileSystems.getDefault().getPath(path, "udevinfo");
				if (Files.isExecutable(util))
				{
					udevUtil = util.toAbsolutePath();
					break;
				}
			}
		}
		if (udevUtil != null)
		{
			List<String> cmd = new ArrayList<String>();
			cmd.add(udevUtil.toString());
			// udevadm needs the "info" subcommand before the query options, while udevinfo takes
			// them directly; null is returned when no tool was found.
			if (udevUtil.endsWith("udevadm"))
			{
				cmd.add("info");
			}
			cmd.addAll(Arrays.asList(args));
			result = CommandRunner.runCommand(cmd, lineFilter, context);
		}
		return result;
	}

	/**
	 * Cuts the name at the index that walkBackIgnoringChars returns over the trailing digits to
	 * get a whole-disk name; names without trailing digits, or an index of 5 or less (the length
	 * of "/dev/"), give null.
	 */
	private String getDeviceName(String partitionName)
	{
		if (partitionName.matches(".+[0-9]+$"))
		{
			StringBuilder dev = new StringBuilder(partitionName);
			int index = StringUtils.walkBackIgnoringChars(dev, "1234567890", dev.length() - 1);
			if (index > 5)
			{
				dev.delete(index, dev.length());
				return dev.toString();
			}
		}
		return null;
	}

	/**
	 * Builds whole-disk names from root and then boot partitions, dropping duplicates while
	 * keeping order. For each name it asks udev for the sysfs path and then parses the udev
	 * environment into a DeviceInfo. Any exception ends the queries, but devices parsed so far are
	 * still searched.
	 */
	private String findDiskSerialNumber()
	{
		StringBuffer error = new StringBuffer();
		try
		{
			Set<String> candidates = new LinkedHashSet<String>();
			if (findSystemPartitionCandidates())
			{
				String dev;
				for (String partition : rootPartitions)
				{
					if ((dev = getDeviceName(partition)) != null)
					{
						candidates.add(dev);
					}
				}
				for (String partition : bootPartitions)
				{
					if ((dev = getDeviceName(partition)) != null)
					{
						candidates.add(dev);
					}
				}
				for (String device : candidates.toArray(new String[0]))
				{
					String result = runUdevUtilCommand(new String[]
					{ "-q", "path", "-n", device }, null, null);
					// Only output that looks like a single absolute path is accepted; the
					// environment query then uses the device path as context, so
					// onParseCommandLine fills this DeviceInfo.
					if (result.startsWith("/") && !result.contains(" "))
					{
						DeviceInfo disk = devices.get(device);
						if (disk == null)
						{
							disk = new DeviceInfo(device);
							devices.put(disk.name, disk);
							runUdevUtilCommand(new String[]
							{ "-q", "env", "-p", result.trim() }, this, disk.name);
						}
					}
				}
			}
			// /dev/sda is always queried as well, through its fixed sysfs block path, unless it
			// was registered above.
			DeviceInfo defaultDisk = devices.get(DEFAULT_DISK_DEV);
			if (defaultDisk == null)
			{
				defaultDisk = new DeviceInfo(DEFAULT_DISK_DEV);
				devices.put(DEFAULT_DISK_DEV, defaultDisk);
				runUdevUtilCommand(new String[]
				{ "-q", "env", "-p", DEFAULT_DISK_BLOCKDEV }, this, defaultDisk.name);
			}
		}
		catch (Throwable t)
		{
			error.append("Error requesting serial number: " + t.getLocalizedMessage());
		}
		// The first device in insertion order whose ID_TYPE is disk and which has a serial
		// supplies driveSerialNumber.
		for (DeviceInfo devinfo : devices.values())
		{
			if (devinfo.isDiskType())
			{
				String serial = devinfo.getSerialNumber();
				if (serial != null)
				{
					driveSerialNumber = serial;
					break;
				}
			}
		}
		return error.toString();
	}

	/**
	 * Fields parsed from /proc/cpuinfo; set keeps the first non-empty value per field, so in a
	 * multi-processor listing the first block wins.
	 */
	private static class CPUInfo
	{
		String	model;
		String	modelName;
		String	family;
		String	stepping;
		String	vendorId;
		String	platform;
		String	cpu;
		String	machine;
		String	clock;

		public String toString()
		{
			StringBuilder s = new StringBuilder("CPU info { ");
			s.append("modelName=[").append(modelName).append("] ");
			s.append("model=[").append(model).append("] ");
			s.append("family=[").append(family).append("] ");
			s.append("stepping=[").append(stepping).append("] ");
			s.append("vendorId=[").append(vendorId).append("] ");
			s.append("platform=[").append(platform).append("] ");
			s.append("cpu=[").append(cpu).append("] ");
			s.append("machine=[").append(machine).append("] ");
			s.append("clock=[").append(clock).append("] ");
			s.append("}");
			return s.toString();
		}

		/**
		 * Both "vendor_id" and "vendor" fill vendorId, and both "cpu MHz" and "clock" fill clock;
		 * empty names or values are ignored.
		 */
		public void set(String name, String value)
		{
			if (name == null || name.isEmpty() || value == null || value.isEmpty())
			{
			}
			else if ("model".equals(name) && !isSet(model))
			{
				model = value;
			}
			else if ("model name".equals(name) && !isSet(modelName))
			{
				modelName = value;
			}
			else if (("cpu family".equals(name) || "family".equals(name)) && !isSet(family))
			{
				family = value;
			}
			else if ("stepping".equals(name) && !isSet(stepping))
			{
				stepping = value;
			}
			else if ("vendor_id".equals(name) && !isSet(vendorId))
			{
				vendorId = value;
			}
			else if ("vendor".equals(name) && !isSet(vendorId))
			{
				vendorId = value;
			}
			else if ("platform".equals(name) && !isSet(platform))
			{
				platform = value;
			}
			else if ("cpu".equals(name) && !isSet(cpu))
			{
				cpu = value;
			}
			else if ("machine".equals(name) && !isSet(machine))
			{
				machine = value;
			}
			else if (("cpu MHz".equals(name) || "clock".equals(name)) && !isSet(clock))
			{
				clock = value;
			}
		}

		public boolean haveModel()
		{
			return (isSet(modelName) || (isSet(cpu) && isSet(clock)));
		}

		public boolean haveType()
		{
			return (isSet(vendorId) || isSet(platform));
		}

		public boolean haveSpecification()
		{
			// Unlike getSpecification, a family alone does not count here, so cpuinfo reading
			// continues past it.
			return ((isSet(model) && isSet(family) && isSet(stepping)) || isSet(machine));
		}

		public String getModel()
		{
			if (isSet(modelName))
			{
				return modelName;
			}
			else if (isSet(cpu) && isSet(clock))
			{
				// E.g. cpu "X" and clock "2000.000" give "X 2000.000".
				return (cpu + ' ' + clock);
			}
			return null;
		}

		public String getType()
		{
			if (isSet(vendorId))
			{
				return vendorId;
			}
			else if (isSet(platform))
			{
				return platform;
			}
			return null;
		}

		public String getSpecification()
		{
			// E.g. model 158, family 6 and stepping 10 give "m158f6s10"; otherwise machine,
			// otherwise "f" plus family such as "f6"; null when none is set.
			if (isSet(model) && isSet(family) && isSet(stepping))
			{
				return ("m" + model + 'f' + family + 's' + stepping);
			}
			else if (isSet(machine))
			{
				return machine;
			}
			else if (isSet(family))
			{
				return ('f' + family);
			}
			return null;
		}

		private boolean isSet(String variable)
		{
			return (variable != null && !variable.isEmpty());
		}
	}

	/**
	 * udev properties of one block device, taken from its ID_SERIAL, ID_SERIAL_SHORT and ID_TYPE
	 * lines.
	 */
	private static class DeviceInfo
	{
		String	name;
		String	serial;
		String	shortSerial;
		String	type;

		public DeviceInfo(String name)
		{
			super();
			this.name = name;
		}

		public String toString()
		{
			StringBuilder s = new StringBuilder("Device info { ");
			s.append("name=[").append(name).append("] ");
			s.append("serial=[").append(serial).append("] ");
			s.append("shortSerial=[").append(shortSerial).append("] ");
			s.append("type=[").append(type).append("] ");
			s.append("}");
			return s.toString();
		}

		public void set(String name, String value)
		{
			if (name == null || name.isEmpty() || value == null || value.isEmpty())
			{
			}
			else if ("ID_SERIAL".equals(name))
			{
				serial = value;
			}
			else if ("ID_SERIAL_SHORT".equals(name))
			{
				shortSerial = value;
			}
			else if ("ID_TYPE".equals(name))
			{
				type = value;
			}
		}

		public boolean isFullySpecified()
		{
			// All three must be present before parsing of this device's environment stops.
			return serial != null && shortSerial != null && type != null;
		}

		public String getSerialNumber()
		{
			// The short serial is preferred; null when neither is set or both are empty.
			if (shortSerial != null && !shortSerial.isEmpty())
			{
				return shortSerial;
			}
			else if (serial != null && !serial.isEmpty())
			{
				return serial;
			}
			return null;
		}

		public boolean isDiskType()
		{
			return (type != null && type.equalsIgnoreCase("disk"));
		}
	}
}
