package com.dalteren.kali;

import com.dalteren.CDebug;

public class KaliDebug {
    private static int protocolErrorCount = 0;

    /**
     * Numbers each report with one static counter shared by every connection. Reports use the
     * event id, code and value. The report is returned, for callers that show it.
     */
    public static String handleError(KaliResponse kr) {
        String report = new String(new StringBuffer(200).append("\n\tv*********************v\n\t")
                .append("InterMapper Remote Protocol Error #").append(++protocolErrorCount).append("\n\t") //$NON-NLS-1$ //$NON-NLS-2$
                .append("Event id: ").append(kr.getID()).append("\n\t") //$NON-NLS-1$ //$NON-NLS-2$
                .append("Error code: ").append(kr.getResponseCode()).append("\n\t") //$NON-NLS-1$ //$NON-NLS-2$
                .append("Error message: ").append(kr.getValue()).append("\n\t") //$NON-NLS-1$ //$NON-NLS-2$
                .append("^*********************^")); //$NON-NLS-1$
        CDebug.error(null, report);
        return report;
    }
}
