/*
 * Gathers Mac hardware identifiers for the HardwareSysInfo fingerprint. gatherHardwareInfo runs
 * system_profiler SPHardwareDataType through CommandRunner, which hands each output line to
 * onParseCommandLine along with a context tag; that callback fills the model spec, processor,
 * serial and UUID fields. The host name comes from InetAddress, with the hostname command as a
 * fallback, and the result is whatever sanitCheckElements reports. getAllElements snapshots the
 * field values on its first call, so it must be called after gatherHardwareInfo to see gathered
 * data.
 */
package com.elratia.license;

import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.net.InetAddress;

final class MacHardwareSysInfo extends HardwareSysInfo
{
    /**
     * Fields start empty so the isEmpty tests in onParseCommandLine mean "not found yet" and
     * modelSpec can be built up with +=.
     */
    String computerName = "";
    String systemSerialNumber = "";
    String processName = "";
    String modelSpec = "";
    String hardwareUUID = "";
    /**
     * Work buffer shared by the packing helpers across callback lines; the UUID branch clears it
     * before use.
     */
    StringBuilder scratchBuf = new StringBuilder();

    protected MacHardwareSysInfo(String realSeedStr, boolean debugMode)
    {
        super(realSeedStr, debugMode);
    }

    @Override
    protected String[] getAllElements()
    {
        if (allElements == null)
        {
            // The order must match the names in getAllElementNames, because the two arrays pair up
            // by index.
            allElements = new String[]
                    {
                            computerName, systemSerialNumber, processName, modelSpec, hardwareUUID
                    };
        }
        return allElements;
    }

    @Override
    protected String[] getAllElementNames()
    {
        if (allElementNames == null)
        {
            allElementNames = new String[]
                    {
                            "Computer Name", "Serial Number (System)",
                            "Processor Name", "Model Spec", "Hardware UUID"
                    };
        }
        return allElementNames;
    }


    @Override
    protected boolean gatherHardwareInfo()
    {
        String error = CommandRunner.runCommand("system_profiler", "SPHardwareDataType", this,
                "HardwareDataType");
        appendError(error);

        try
        {
            computerName = InetAddress.getLocalHost().getHostName();
            if ((computerName == null) || (computerName.isEmpty()))
            {
                // This run is tagged "hostName", so the callback takes its first output line as
                // computerName.
                error = CommandRunner.runCommand("hostname", "", this, "hostName");
                appendError(error);
            } else
            {

                computerName = standardizeComputerName(computerName);
            }
        } catch (Exception ex)
        {
            // Lookup failures are recorded rather than thrown, which leaves computerName at its
            // previous value.
            appendError(ex.getLocalizedMessage());
        }

        return sanitCheckElements();
    }

    /**
     * Returning false stops the feed of lines for the current command; returning true asks for
     * more.
     */
    @Override
    public boolean onParseCommandLine(String line, String context, int lineIndex)
    {

        // just spit out error lines
        if (line.contains("Error while executing "))
        {
            appendError(getClass().getSimpleName() + ": " + context + ": " + line);
            return false;
        }

        boolean bContinue = true;

        if (context.equalsIgnoreCase("hostName"))
        {
            // get rid of new line
            computerName = standardizeComputerName(line.trim().toLowerCase());
            bContinue = false;
        } else
        {

            // system_profiler SPHardwareDataType
            // Hardware:
            // 	Hardware Overview:
            // 	  Model Name: Mac mini
            // 	  Model Identifier: Macmini5,1
            // 	  Processor Name: Intel Core i5
            // 	  Processor Speed: 2.5 GHz
            // 	  Number of Processors: 1
            // 	  Total Number of Cores: 2
            // 	  L2 Cache (per Core): 256 KB
            // 	  L3 Cache: 3 MB
            // 	  Memory: 4 GB
            // 	  Processor Interconnect Speed: 5 GT/s
            // 	  Boot ROM Version: ...
            // 	  Serial Number (system): ...
            // 	  Hardware UUID: ...
            // 	  SMC Version (system): ...
            //

            if (line.contains("Model Identifier:"))
            {
                // Model Identifier and Processor Speed are appended to the same field, in the
                // order system_profiler prints them.
                modelSpec += this.getPackedStringForElement("Model Identifier", true,
                        line, 1, false, scratchBuf);
            } else if (line.contains("Processor Speed:"))
            {
                modelSpec += this.getPackedStringForElement("Processor Speed",
                        true, line, 1, false, scratchBuf);
            } else if (line.contains("Processor Name:"))
            {
                processName = replaceSubStringsWithAbbrevs(line, 1, true, scratchBuf);
            } else if (line.contains("Serial Number (system):"))
            {
                systemSerialNumber = this.getPackedStringForElement("Serial Number (system):",
                        false, line, 1, false, scratchBuf);
            } else if (line.contains("Hardware UUID:"))
            {
                // Takes everything after the label, trims it and removes every hyphen, so
                // "Hardware UUID: 12AB-34CD" yields "12AB34CD".
                int index = line.indexOf("Hardware UUID:");
                index += "Hardware UUID:".length();
                scratchBuf.setLength(0);
                scratchBuf.append(line.substring(index).trim());
                StringUtils.removeCharAll(scratchBuf, '-', 0);
                hardwareUUID = scratchBuf.toString();
            }

            // if we have all the info needed we can halt...
            bContinue = modelSpec.isEmpty() || processName.isEmpty() || systemSerialNumber.isEmpty() || hardwareUUID.isEmpty();

        }

        // Reading continues while any of the four profiler fields is still empty. computerName is
        // not part of this test because it is filled separately.
        return bContinue;
    }


}
