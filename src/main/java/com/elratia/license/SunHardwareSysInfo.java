/*
 * Gathers Solaris hardware identifiers by running six commands in a fixed order: uname, hostid,
 * kstat, prtconf, prtdiag and iostat. CommandRunner feeds each output line to onParseCommandLine
 * with that command's context label, and a switch on the label decides which field the line fills
 * and when to stop reading. The active and error fields carry state between the callback and
 * gatherHardwareInfo and are reset before every command. The result is true only when no non-disk
 * command failed, sanitCheckElements passes, and host name, host id, CPU and memory were all
 * found; chassis and disk may stay empty.
 */
package com.elratia.license;

import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class SunHardwareSysInfo extends HardwareSysInfo
{
    private String hostName = "";
    private String hostId = "";
    private String CPU = "";
    private String memory = "";
    private String chassis = "";
    private String disk = "";

    /**
     * State of the chassis scan: 0 waits for the serial-number header, 1 has seen the header and
     * expects the dashed underline, and 2 means the next line holds the serial.
     */
    private int active = 0;
    /**
     * Set by the callback when it sees an error line, so gatherHardwareInfo treats the command as
     * failed even if CommandRunner returns no error.
     */
    private boolean error = false;

    protected SunHardwareSysInfo(String originalSeed, boolean debugMode)
    {
        super(originalSeed, debugMode);
    }

    @Override
    protected String[] getAllElements()
    {
        if (allElements == null)
        {
            allElements = new String[]
                    {
                            hostName, hostId, CPU, memory, chassis, disk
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
                            "Host Name", "Host ID", "CPU", "Memory", "Chassis", "Disk"
                    };
        }
        return allElementNames;
    }

    /**
     * One command to run: the program, its argument string, and the context label that must match
     * a case in onParseCommandLine.
     */
    private static class Command
    {
        private String command;
        private String arguments;
        private String context;

        private Command(String command, String arguments, String context)
        {
            this.command = command;
            this.arguments = arguments;
            this.context = context;
        }
    }

    // cannot use Runtime.exec to redirect output in a pipe
    private static String getRoot()
    {
        // Runtime.exec does not pass a shell...
        String result;
        // Runs df -k /, skips the header and inspects the first data line. A line such as
        // "/dev/dsk/c1t0d0s0 ..." passes the checks (an 's' at 15, one digit at 16, a space at 17)
        // and yields the six characters after "/dev/dsk/", here "c1t0d0". Any other shape, a
        // missing line or an IOException gives "c0t0d0".
        try
        {
            String[] df =
                    {"df", "-k", "/"};
            Process proc = Runtime.getRuntime().exec(df);
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            in.readLine();
            String line = in.readLine();
            if (line != null && line.startsWith("/dev/dsk/") && line.length() > 17 && line.charAt(17) == ' ' && line.charAt(15) == 's' && Character.isDigit(line.charAt(16)))
            {
                result = line.substring(9, 15);
            } else
            {
                result = "c0t0d0";
            }
        } catch (IOException e)
        {
            result = "c0t0d0";
        }
        return result;
    }

    /**
     * Null or empty input becomes an empty string and every '#' is stripped; a string without '#'
     * is returned unchanged.
     */
    private String sanitiseElement(String element)
    {
        if (element == null || element.isEmpty())
        {
            return "";
        }
        if (element.indexOf('#') < 0)
        {
            return element;
        }
        StringBuilder sb = new StringBuilder(element);
        StringUtils.removeCharAll(sb, '#', 0);
        return sb.toString();
    }

    /**
     * Each context string is a switch label in onParseCommandLine and must match it exactly. Only
     * "Disk" also gets extra arguments and has its failures tolerated.
     */
    private static final Command[] commands =
            {
                    new Command("uname", "-n", "Host name"),
                    new Command("hostid", "", "Host id"),
                    new Command("kstat", "-p -m cpu_info -i 0", "CPU"),
                    new Command("/usr/sbin/prtconf", "", "Memory"),
                    new Command("/usr/sbin/prtdiag", "-v", "Chassis"),
                    new Command("iostat", "-En", "Disk")
            };

    private static final String DISK_SERIAL = "Serial No: ";
    private static final String CHASSIS_SERIAL = "Chassis Serial Number";
    private static final String CHASSIS_UNDERL = "---------------------";
    private static final String MEMORY_SIZE = "Memory size: ";

    @Override
    protected final boolean gatherHardwareInfo()
    {
        boolean result = true;
        for (Command c : commands)
        {
            // Reset for each command so the chassis scan state and an earlier error flag do not
            // carry over.
            active = 0;
            error = false;
            String arguments = c.arguments;
            if (c.context.equals("Disk"))
            {
                // Points iostat at the root disk, giving arguments such as "-En c0t0d0".
                arguments = arguments + " " + getRoot();
            }

            // run each command, port all (from stdout and stderr) lines to this.onParseCommandLine(...), and return any errors on exit
            String er = CommandRunner.runCommand(c.command, arguments, this, c.context); // parse stdout, stderr returns error on abnormal termination
            //
            // Allow failed commands for disk stats, just in case some OS are missing the correct information.
            if ((!er.isEmpty() || error) && !c.context.equals("Disk"))
            {
                if (!er.isEmpty())
                    appendError(er);
                result = false;
            }
        }

        if (result)
        {
            // The else-if chain records only the first missing value, and only when every command
            // succeeded.
            if (hostName.isEmpty())
                appendError("could not get host name");
            else if (hostId.isEmpty())
                appendError("could not get host id");
            else if (CPU.isEmpty())
                appendError("could not get cpu info");
            else if (memory.isEmpty())
                appendError("could not get memory size");
        }

        return (result && sanitCheckElements()) && (!hostName.isEmpty() && !hostId.isEmpty() && !CPU.isEmpty() && !memory.isEmpty());
    }

    @Override
    public final boolean onParseCommandLine(String line, String context, int lineIndex)
    {
        // just spit out error lines
        boolean result = true;
        if (line.contains("Error while executing "))
        {
            appendError(getClass().getSimpleName() + ": " + context + ": " + line);
            error = true; // force parsing to halt
            result = false;
        } else if (context != null && !context.isEmpty() && !line.isEmpty())
        {
            switch (context)
            {
                case "Host name":
                    // The first non-empty line is the whole value, so reading stops right after
                    // it.
                    hostName = sanitiseElement(line.toLowerCase());
                    result = false;
                    break;
                case "Host id":
                    hostId = sanitiseElement(line.toLowerCase());
                    result = false;
                    break;
                case "CPU":
                    if (line.contains("implementation"))
                    {
                        // kstat -p prints the statistic name and its value separated by a tab; the
                        // value after the first tab is lowercased, abbreviated and kept.
                        int p = line.indexOf('\t');
                        if (p > 0)
                        {
                            line = line.substring(p + 1).toLowerCase();
                            CPU = sanitiseElement(replaceSubStringsWithAbbrevs(line, 1, true, null));
                            result = false;
                        }
                    }
                    break;
                case "Memory":
                    if (line.startsWith(MEMORY_SIZE))
                    {
                        // For "Memory size: 8192 Megabytes", the text after the prefix becomes
                        // "8192 megabytes" before it is abbreviated.
                        line = line.substring(MEMORY_SIZE.length()).toLowerCase();
                        memory = sanitiseElement(replaceSubStringsWithAbbrevs(line, 1, true, null));
                        result = false;
                    }
                    break;
                case "Chassis":
                    // stay in same function using states to decide what to do next
                    switch (active)
                    {
                        case 0:
                            // Any line that breaks the header, underline, value sequence sends the
                            // scan back to state 0.
                            active = line.startsWith(CHASSIS_SERIAL) ? 1 : 0;
                            break;
                        case 1:
                            active = line.startsWith(CHASSIS_UNDERL) ? 2 : 0;
                            break;
                        case 2:
                            // we are done as current line holds the chassis serial number info
                            chassis = sanitiseElement(line.toLowerCase());
                            result = false;
                            active = 0;
                            break;
                        default:// don't cares
                            break;
                    }
                    break;

                case "Disk":
                {
                    // chop off anything up to and including the serial number label
                    int p = line.indexOf(DISK_SERIAL);
                    // p > 0 requires the label to appear after the start of the line. The first
                    // matching line stops reading, even when the remainder is empty and disk is
                    // left unchanged.
                    if (p > 0)
                    {
                        String s = line.substring(p + 1 + DISK_SERIAL.length());
                        if (s.length() > 0)
                        {
                            disk = sanitiseElement(s.toLowerCase());
                        }
                        result = false;
                    }
                }
                break;
                default:// don't cares
                    break;
            }
        }
        return result;
    }

}
