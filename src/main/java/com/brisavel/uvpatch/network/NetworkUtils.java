/*
 * Treats the internet as reachable when a DNS lookup of a fixed public host name returns a
 * non-empty address, and any exception as unreachable; the lookup blocks, so callers run it off
 * the main thread, as NetworkCheckThread does.
 */
package com.brisavel.uvpatch.network;

import java.net.InetAddress;

public class NetworkUtils
{
    public static boolean isInternetAvailable()
    {
        boolean reachable;
        try
        {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            if(ipAddr.getHostAddress().equals(""))
                reachable = false;
            else
                reachable = true;
        }
        catch (Exception e)
        {
            reachable = false;
        }
        return reachable;
    }
}
