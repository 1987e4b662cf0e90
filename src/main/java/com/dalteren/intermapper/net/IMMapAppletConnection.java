/*
 * Connection named after its own host, with logout actions turned off.
 */
package com.dalteren.intermapper.net;

public final class IMMapAppletConnection extends IMConnection
{
    public IMMapAppletConnection(String host, int port)
    {
        super(host, host, port);
    }


    protected final boolean isLogoutActionsEnabled()
    {
        return false;
    }
}
