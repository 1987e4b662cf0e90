/*
 * Runs an external command or reads a text file line by line. Each non-empty line goes either to
 * an optional ICommandLineFilter or into the returned string. A filter sees lines in order, can
 * stop reading by returning false, and then gets an empty line with LINE_INDEX_LAST. Command
 * stderr lines and caught failures become lines prefixed with an error marker. These go to the
 * filter and into the result, so problems come back as text.
 */
package com.dalteren.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class handles running OS commands
 *
 */
public class CommandRunner
{

	/**
	 * Callback for each line, with the caller's context and an index. The index is the line
	 * position, LINE_INDEX_LAST for the end marker, or -1 for an error. Only returns from stdout
	 * or file lines are used; false stops the read loop.
	 */
	public interface ICommandLineFilter
	{
		public boolean onParseCommandLine(String aLine, String context, int aNum);
	}
	
	public static final String EXEC_ERROR_START = "Error while executing ";
	public static final String READ_ERROR_START = "Error while reading ";
	/**
	 * Integer.MIN_VALUE cannot collide with a line number or with LINE_INDEX_EXCEPTION.
	 */
	public static final int LINE_INDEX_LAST = Integer.MIN_VALUE;
	public static final int LINE_INDEX_EXCEPTION = -1;
	
	public static String runCommand(List<String> fArguments, ICommandLineFilter fFilter, String fContext) {
		StringBuilder fResult = new StringBuilder();
		int fLineIdx = 0;
		int fErrIdx = -1;
		try{
			ProcessBuilder fProcess = new ProcessBuilder(fArguments);
			Map<String, String> enPr = fProcess.environment();
			// Setting LANG and LC_ALL to C asks locale-aware commands for the default POSIX
			// locale, so their output does not vary with the user's language.
			enPr.put("LANG","C");
			enPr.put("LC_ALL","C");
			Process fChild = fProcess.start();
			BufferedReader fChildOutput = new BufferedReader(new InputStreamReader(fChild.getInputStream()));
			BufferedReader fChildError = new BufferedReader(new InputStreamReader(fChild.getErrorStream()));
			String fLine = null;
			boolean bContinue = true;
			// Closing the child's stdin gives it end-of-input, so a command that reads stdin does
			// not wait for it.
			fChild.getOutputStream().close();
			while (bContinue && ( ( fLine = fChildOutput.readLine() ) != null) )
			{
				if (fLine != null && !fLine.isEmpty())
				{
					if (fFilter != null)
					{
						bContinue = fFilter.onParseCommandLine(fLine, fContext, fLineIdx);
					}
					else
					{
						fResult.append(fLine + "\n");
					}
				}
				// The counter also advances on empty lines, so indices stay physical line numbers:
				// output "a", "", "b" reaches the filter as 0 and 2.
				fLineIdx++;
			}
			if (fFilter != null)
			{
				// The end marker is sent even after the filter stopped early; its return value is
				// not used.
				bContinue = fFilter.onParseCommandLine("", fContext, LINE_INDEX_LAST);
			}
			// Stderr numbering restarts at 0 and counts only non-empty lines.
			fErrIdx = 0;
			while((fLine = fChildError.readLine()) != null){
				if (fLine != null && !fLine.isEmpty())
				{
					fLine = EXEC_ERROR_START + fArguments.get(0) + ": " + fLine;
					if (fFilter != null)
					{
						fFilter.onParseCommandLine(fLine, fContext, fErrIdx);
					}
					// Error lines go into the result even with a filter, so with a filter the
					// returned string holds only error text.
					fResult.append(fLine + "\n");
					fErrIdx++;
				}
			}
                  
		}catch(Throwable e){
			 // Also reached when start() fails, for example when the command cannot be found; -1
			 // equals LINE_INDEX_EXCEPTION.
			 String fLine = EXEC_ERROR_START + fArguments.get(0) + ": " + e.getLocalizedMessage();
			 if (fFilter != null)
			 {
				 fFilter.onParseCommandLine(fLine, fContext, -1);
			 }
			 fResult.append(fLine + "\n");
		}
		return fResult.toString();
	}
   
	/**
	 * Arguments are split on single spaces with no quoting. "-l  /tmp" becomes "-l", "", "/tmp".
	 */
	public static String runCommand(String fCommand, String fArguments, ICommandLineFilter fFilter, String fContext) {
		List<String> fArgList = new ArrayList<String>();
		fArgList.add(fCommand);
		if (fArguments != null && fArguments.isEmpty() == false)
		{
			String[] fArgs = fArguments.split(" ");
			if (fArgs != null && fArgs.length > 0)
			{
				for (int ii=0; ii<fArgs.length; ii++)
				{
	        	      fArgList.add(fArgs[ii]);
				}
			}
		}
		return runCommand(fArgList, fFilter, fContext);
	}

	/**
	 * The "" default is overwritten by System.getenv, which returns null for an unset variable.
	 */
	public static String getEnvironmentVariable(String fVariable) 
	{
		String fUserName = "";
		try
		{
			fUserName = System.getenv(fVariable);
		}
		catch (Error fErr)
		{
		}//end try/catch
		
		return fUserName;
	}

	/**
	 * Skips lines starting with "///" and cuts text from the last "///" on. "run x /// note"
	 * becomes "run x". Indices count every physical line.
	 */
	public static String readTextFile(String fTextFile, ICommandLineFilter fFilter, String fContext)
	{
		StringBuilder fFileText = new StringBuilder();
		
		int fLineIdx = 0;
		try
		{
			BufferedReader fInputFile = new BufferedReader(new FileReader(fTextFile));
			boolean bContinue = true;
			String fLine;
			while (bContinue && ((fLine = fInputFile.readLine()) != null))
			{
				if(!fLine.isEmpty() && !fLine.startsWith("///")) // remove comments
				{
					int k = fLine.lastIndexOf("///");
					// k is never 0 here since such lines were skipped. A line like "  /// x" trims
					// to empty and is dropped below.
					if (k > 0) fLine = fLine.substring(0, k).trim();
					if (!fLine.isEmpty())
					{
						if (fFilter != null)
						{
							bContinue = fFilter.onParseCommandLine(fLine, fContext, fLineIdx);
						}
						else
						{
							fFileText.append(fLine.trim() + "\n");
						}
					}
				}
				fLineIdx++;
			}
			fInputFile.close();
			if (fFilter != null)
			{
				bContinue = fFilter.onParseCommandLine("", fContext, LINE_INDEX_LAST);
			}
		}
		catch (Throwable fErr)
		{
			// The message spans two lines: the file name, then the exception text.
			String fErrMsg = READ_ERROR_START + fTextFile + "\n" + fErr.getLocalizedMessage();
			if (fFilter != null)
			{
				fFilter.onParseCommandLine(fErrMsg, fContext, LINE_INDEX_EXCEPTION);
			}
			fFileText.append(fErrMsg + "\n");
		}//end try/catch
		
		return fFileText.toString();
	}

	/**
	 * The error message is appended after any lines already added, and true is returned.
	 */
	public static boolean readTextFile(String fTextFile, List<String> fCommandList)
	{
		boolean bError = false;
		try
		{
			BufferedReader fInputFile = new BufferedReader(new FileReader(fTextFile));
			boolean bContinue = true;
			String fLine;
			while (bContinue && ((fLine = fInputFile.readLine()) != null))
			{
				if(!fLine.isEmpty() && !fLine.startsWith("///")) // remove comments
				{
					int k = fLine.lastIndexOf("///");
					if (k > 0) fLine = fLine.substring(0, k).trim();
					if (!fLine.isEmpty())
					{
						fCommandList.add(fLine.trim());
					}
				}
			}
			fInputFile.close();
			bError = false;
		}
		catch (Throwable fErr)
		{
			String fErrMsg = READ_ERROR_START + fTextFile + "\n" + fErr.getLocalizedMessage();
			fCommandList.add(fErrMsg);
			bError = true;
		}//end try/catch
		
		return bError;
	}

	private CommandRunner()
	{
	}

}
