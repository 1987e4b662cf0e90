/*
 * Collects Windows hardware identifiers into five string fields: computer name, disk serial,
 * baseboard, CPU and product. gatherHardwareInfo first runs a generated VBScript WMI query per
 * table through cscript, then runs wmic only for fields still empty, and finally falls back to the
 * local host name. Each command gets this object and a context name, and onParseCommandLine uses
 * that context to decide which field a line feeds. getAllElements exposes the fields in a fixed
 * order that matches getAllElementNames. cloneFileBased hands the gathered values to a file-based
 * copy and then clears this instance.
 */
package com.elratia.license;

import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

final class WindowsHardwareSysInfo extends HardwareSysInfo {

    /**
     * These fields start as empty strings, never null, because gatherHardwareInfo tests isEmpty()
     * on them to decide whether a fallback source is needed.
     */
    String computerName = "";
    String diskSerialNumber = "";
    String baseBoardSpec = "";
    String cpuSpec = "";
    String csProduct = "";
    /**
     * One buffer reused by every packing and abbreviation call made while parsing output lines.
     */
    StringBuilder scratchBuf = new StringBuilder();
    
    static String[] driveModelWordsRemoved = new String[] {"ATA", "WDC", "SCSI", "Disk", "Device"};
    /**
     * A longer disk serial keeps only its last 32 characters; a 40-character serial gives offset 8
     * and keeps characters 8 to 39.
     */
    static final int DRIVESN_MAX_LEN = 32;
    
    protected WindowsHardwareSysInfo(String realSeedStr, boolean debugMode) {
        super(realSeedStr, debugMode);
    }

    @Override
    protected String[] getAllElements() {
        // Slot order here must match the names in getAllElementNames index by index.
        if (allElements == null) {
            allElements = new String[] { computerName, diskSerialNumber,
                    baseBoardSpec, cpuSpec, csProduct };
        } else {
            // the array may have been erased because of cloneFileBased()
            if (allElements[0] == null || allElements[0].isEmpty()) {
                // Only slot 0 is tested, so the refill from the current fields happens when the
                // computer name slot was cleared.
                allElements[0] = computerName;
                allElements[1] = diskSerialNumber;
                allElements[2] = baseBoardSpec;
                allElements[3] = cpuSpec;
                allElements[4] = csProduct;
            }
        }
        return allElements;
    }

    @Override
    protected String[] getAllElementNames() {
        if (allElementNames == null) {
            allElementNames = new String[] { "Computer Name",
                    "Disk Serial Number", "Mother Board",
                    "CPU Spec", "Product Info" };
        }
        return allElementNames;
    }
    
    @Override
    protected void resetElementFields() {
        // Slots are nulled instead of dropping the array, so getAllElements later sees a null
        // first slot and refills this same array.
        if (allElements != null) {
            for (int k = 0; k < allElements.length; k++) {
                allElements[k] = null;
            }
        }
        computerName = "";
        diskSerialNumber = "";
        baseBoardSpec = "";
        cpuSpec = "";
        csProduct = "";
        packedSysInfoStr = "";
    }

    static final String CMD_DISKDRIVE = "diskdrive";
    static final String CMD_BASEBOARD = "baseboard";
    static final String CMD_CPU = "cpu";
    static final String CMD_CSPRODUCT = "csproduct";
    /**
     * The four context names that route output lines in onParseCommandLine; the computer name has
     * no context of its own.
     */
    static final String[] contextNames = new String[] {CMD_DISKDRIVE, CMD_BASEBOARD, CMD_CPU, CMD_CSPRODUCT};
    
    
    @Override
    protected String[] getContextNames() {
        return contextNames;
    }
    

    @Override
    protected boolean gatherHardwareInfo() {
        // Each table is queried in turn, and whatever each call returns is passed to appendError.
        String error = getInfoByVBScript(this, CMD_DISKDRIVE, "Win32_DiskDrive", new String[] {"SerialNumber","SystemName"});
        appendError(error);

        error = getInfoByVBScript(this, CMD_BASEBOARD, "Win32_BaseBoard", new String[] {"SerialNumber","Manufacturer"});
        appendError(error);
        
        error = getInfoByVBScript(this, CMD_CPU, "Win32_Processor", new String[] {"Caption", "Name", "SystemName"});
        appendError(error);        
        
        error = getInfoByVBScript(this, CMD_CSPRODUCT, "Win32_ComputerSystemProduct", new String[] {"Vendor","IdentifyingNumber"});
        appendError(error);
        
        // The wmic fallbacks reuse the same context names, so their list output is parsed by the
        // same branches as the VBScript output.
        if (diskSerialNumber.isEmpty()) {
            error = CommandRunner.runCommand("wmic", "diskdrive get * /format:list", this, CMD_DISKDRIVE);
            appendError(error);
        }
        
        if (baseBoardSpec.isEmpty()) {
            error = CommandRunner.runCommand("wmic", "baseboard get * /format:list", this, CMD_BASEBOARD);
            appendError(error);
        }
            
        if (cpuSpec.isEmpty()) {
            error = CommandRunner.runCommand("wmic", "cpu get * /format:list", this, CMD_CPU);
            appendError(error);
        }
        
        if (csProduct.isEmpty()) {
            error = CommandRunner.runCommand("wmic", "csproduct get * /format:list", this, CMD_CSPRODUCT);
            appendError(error);
        }
        
        String otherEror = "";
        // Only the CPU branch sets computerName, from its SystemName line, so the host name is
        // used only when that line never arrived.
        if (computerName.isEmpty()) {
            try {
                computerName = InetAddress.getLocalHost().getHostName();
                if (computerName != null && !computerName.isEmpty()) 
                    computerName = standardizeComputerName(computerName);
            } catch (Exception ex) {
                appendError(ex.getLocalizedMessage());
            }
        }
        
        // The result comes from the inherited sanitCheckElements, run once all sources have been
        // tried.
        return sanitCheckElements();
    }
    
    @Override
    public boolean onParseCommandLine(String line, String context, int lineIndex) {
        // getInfoByVBScript feeds its own failure text here with this prefix, so the failure is
        // recorded and the method returns false.
        if (line.contains("Error while executing ")) {
            appendError( this.getClass().getSimpleName() + ": " + context + ": " + line );
            return false;
        }
        
        // let's translate the common stuff
        boolean bContinue = true;
        if (context != null && !context.isEmpty() && !line.isEmpty()) {
            if (context.equalsIgnoreCase(CMD_DISKDRIVE)) {
                if (line.indexOf("SerialNumber") >= 0) {
                    int index = line.indexOf("SerialNumber");
                    index += "SerialNumber".length();
                    line = line.substring(index).trim(); // skip the field name
                    diskSerialNumber = getPackedStringForElement("SerialNumber", false, line, -1, false, scratchBuf);
                    
                    if (diskSerialNumber.length() > DRIVESN_MAX_LEN) {
                        int offset = diskSerialNumber.length() - DRIVESN_MAX_LEN;
                        diskSerialNumber = diskSerialNumber.substring(offset); // keep the last DRIVESN_MAX_LEN characters
                    }
                    
                    bContinue = false;
                }
            } else if (context.equalsIgnoreCase(CMD_BASEBOARD)) {
                // Manufacturer is prepended and SerialNumber appended, so the result is
                // manufacturer then serial in either arrival order; the VBScript echoes the serial
                // first, so serial X then manufacturer M gives MX.
                if (line.indexOf("Manufacturer") >= 0) {
                    int index = line.indexOf("Manufacturer");
                    index += "Manufacturer".length();
                    line = line.substring(index).trim(); // skip the field name                  
                    String tempStr = getPackedStringForElement("Manufacturer", false, line, 1, false, scratchBuf); // Manufacturer
                    if (baseBoardSpec.isEmpty())
                        baseBoardSpec = tempStr;
                    else 
                        baseBoardSpec = tempStr + baseBoardSpec;
                } else if (line.indexOf("SerialNumber") >= 0) {
                    int index = line.indexOf("SerialNumber");
                    index += "SerialNumber".length();
                    line = line.substring(index).trim(); // skip the field name         
                    String tempStr = getPackedStringForElement("SerialNumber", false, line, -1, false, scratchBuf); 
                    tempStr = getLastBlockOfAlphaNumerical(tempStr);
                    if (baseBoardSpec.isEmpty())
                        baseBoardSpec = tempStr;
                    else 
                        baseBoardSpec = baseBoardSpec + tempStr;
                }
            } else if (context.equalsIgnoreCase(CMD_CPU)) {
                // The whole line, field name included, goes to the packing helper here, and
                // SystemName is taken only while computerName is still empty.
                if (line.indexOf("SystemName") >= 0 && computerName.isEmpty()) {
                    computerName = getPackedStringForElement("SystemName", false, line, -1, false, scratchBuf);
                } else if (line.indexOf("Caption") >= 0) {
                    int index = line.indexOf("Caption");
                    index += "Caption".length();
                    line = line.substring(index).trim(); // skip the field name
                    String tempStr = replaceSubStringsWithAbbrevs(line, 1, true, scratchBuf); // CPU Spec
                    if (cpuSpec.isEmpty())
                        cpuSpec = tempStr;
                    else 
                        cpuSpec = tempStr +  cpuSpec;
                } else if (line.startsWith("Name=")) {
                    int index = line.indexOf("Name");
                    index += "Name".length();
                    line = line.substring(index).trim(); // skip the field name
                    String tempStr = replaceSubStringsWithAbbrevs(line, 1, true, scratchBuf); // CPU Spec 
                    if (cpuSpec.isEmpty())
                        cpuSpec = tempStr;
                    else 
                        cpuSpec = cpuSpec + tempStr;
                }
            } else if (context.equalsIgnoreCase(CMD_CSPRODUCT)) {
                // Vendor is prepended and the lowercased IdentifyingNumber appended, giving vendor
                // then identifier.
                if (line.startsWith("Vendor=")) {
                    int index = line.indexOf("Vendor");
                    index += "Vendor".length();
                    line = line.substring(index).trim(); // skip the field name   
                    String tempStr = getPackedStringForElement("Vendor", false, line, 1, false, scratchBuf); 
                    if (csProduct.isEmpty())
                        csProduct = tempStr;
                    else 
                        csProduct = tempStr + csProduct;
                } else if (line.startsWith("IdentifyingNumber=")) {
                    int index = line.indexOf("IdentifyingNumber");
                    index += "IdentifyingNumber".length();
                    line = line.substring(index).trim().toLowerCase(); // skip the field name     
                    String tempStr = getPackedStringForElement("IdentifyingNumber", false, line, -1, false, scratchBuf); 
                    if (csProduct.isEmpty())
                        csProduct = tempStr;
                    else 
                        csProduct = csProduct + tempStr;
                    bContinue = false; // "IdentifyingNumber=" is the last piece we want
                }
            }
        }
        
        return bContinue;
    }   
    
    
    @Override
    public FileBasedHwSysInfo cloneFileBased() {
        // The copy must be built before resetElementFields runs, while the fields still hold the
        // gathered values.
        FileBasedHwSysInfo colned = new FileBasedHwSysInfo(this);
        resetElementFields();
        return colned;
    }
       
    /**
     * $win32Table$ takes the table name and $SAMPLE_FIELD$ marks where echo lines go; the loop
     * exits after the first item.
     */
    static String SAMPLE_QUERY_STR =
            "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n" + 
            "Set colItems = objWMIService.ExecQuery _ \n" + 
            "   (\"Select * from $win32Table$\") \n" + 
            "For Each objItem in colItems \n" +           
            "$SAMPLE_FIELD$\n" +    
            "    exit for  \' do the first cpu only! \n" +            
            "Next \n";
            
    /**
     * Each queried name becomes one echo of the form Name=value, the same shape the startsWith
     * checks in onParseCommandLine expect; for Caption it echoes "Caption=" followed by
     * objItem.Caption.
     */
    static String SAMPLE_FIELD_FORMAT = 
            "    Wscript.Echo \"$varname$=\" & objItem.$varname$\n";                

    /**
     * Writes a temporary VBS script that queries the given WMI table and runs
     * it with cscript, passing each output line to the given sysInfo.
     * 
     * @param sysInfo       - the receiver of the output lines
     * @param context       - the client context to pass on
     * @param win32Table    - the full name of the win32 table. e.g. Win32_on_board_device
     * @param queriedNames  - the names of the entries of interests from the table
     * @return              - output from cscript, or an error line if 
     *                        an exception occurs.
     */
    public static String getInfoByVBScript(HardwareSysInfo sysInfo, String context, String win32Table, String[] queriedNames) {
        String result = "";
        // This text appears only in the error message built by the catch block.
        String cmd = "cscript (" + win32Table + win32Table + ")";
        
        try {
            // The script file is removed when the JVM exits, not right after cscript runs.
            File file = File.createTempFile("wintermapper", ".vbs");
            file.deleteOnExit();

            FileWriter fw = new FileWriter(file);

            StringBuilder builder = new StringBuilder(SAMPLE_QUERY_STR);
            StringBuilder fieldLine = new StringBuilder(SAMPLE_FIELD_FORMAT);
            
            StringUtils.replaceSubStrAll(builder, "$win32Table$", win32Table);  
            
            int index, k;
            for (index = 0; index < queriedNames.length; index++) {
                // Every echo line is inserted before the placeholder, which then moves down, so
                // the lines keep the order of queriedNames; names Caption and Name give the
                // Caption echo first.
                k = builder.indexOf("$SAMPLE_FIELD$");
                StringUtils.replaceSubStrAll(fieldLine, "$varname$", queriedNames[index]);
                // get the formatted fieldLine inserted ahead of "$SAMPLE_FIELD\n"
                builder.insert(k, fieldLine.toString()); 
                // fieldLine was rewritten in place by the replacement, so it is reset to the
                // template before the next name.
                fieldLine.setLength(0);
                fieldLine.append(SAMPLE_FIELD_FORMAT); // the same cycle next time
            }
            // Once every field is in, the placeholder line itself is removed, leaving valid
            // VBScript.
            StringUtils.removeSubStrAll(builder, "$SAMPLE_FIELD$\n", 0);

            String vbsStr = builder.toString();
            fw.write(vbsStr); 
            fw.close();

            result = CommandRunner.runCommand("cscript", "//NoLogo " + file.getPath(), sysInfo, context); 
            
        } catch (Exception t) {
            // The prefix matches the check at the top of onParseCommandLine, which records the
            // failure when this line is passed to it.
            result = "Error while executing " + cmd + ": " + t.getLocalizedMessage();
            if (sysInfo != null) 
                sysInfo.onParseCommandLine(result, context, -1);
            result = result + "\n";
        }

        return result;
    }

}
