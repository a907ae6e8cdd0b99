/*
 * Implements GeneralUtil's IGeneralUtilJDK14 hooks as thin wrappers over java.net calls: canonical
 * names, byte-address lookup, URI host and path parsing, and host-name collection. The collector
 * walks every network interface and each of its addresses, then adds to a caller-supplied set both
 * names of each address that GeneralUtil.isLocalHost does not match.
 */
package com.ixderio;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Set;

public class GeneralUtilJDK14
	implements GeneralUtil.IGeneralUtilJDK14
{
    // ------------------------------------------------------------------------
    // IGeneralUtilJDK14
    // ------------------------------------------------------------------------
    @Override
    public String                   doGetCanonicalHostName(InetAddress aInetAddr)
                                    { return aInetAddr.getCanonicalHostName(); }

    /**
     * Results go into the caller's set, so an existing set accumulates names across calls.
     */
    @Override
    public void                     doGetAllHostNamesFromNetworkInterfaces(boolean aVerifyHostsFlag, Set aHostNamesSet)
                                    {
                                        // A SocketException stops the walk silently, leaving the
                                        // set with whatever names were already added.
                                        try
                                        {
                                            Enumeration aNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

                                            // May be null on some platforms
                                            if(aNetworkInterfaces == null) return;

                                            while(aNetworkInterfaces.hasMoreElements())
                                            {
                                                NetworkInterface aNetworkInterface = (NetworkInterface)aNetworkInterfaces.nextElement();

                                                Enumeration aInetAddresses = aNetworkInterface.getInetAddresses();

                                                // An interface without an address enumeration is
                                                // skipped, not treated as an error.
                                                if(aInetAddresses == null) continue;

                                                while(aInetAddresses.hasMoreElements())
                                                {
                                                    InetAddress aInetAddress = (InetAddress)aInetAddresses.nextElement();

                                                    // getHostName may perform a reverse lookup and falls
                                                    // back to the textual address when no name is found.
                                                    String aHostName =  aInetAddress.getHostName();
                                                    if (!GeneralUtil.isLocalHost(aHostName))
                                                        aHostNamesSet.add(aHostName);

                                                    // The canonical name is added as well; when it
                                                    // equals the first name, a Set keeps only one copy.
                                                    aHostName =  aInetAddress.getCanonicalHostName();
                                                    if (!GeneralUtil.isLocalHost(aHostName))
                                                        aHostNamesSet.add(aHostName);
                                                }
                                            }
                                        }
                                        catch(SocketException e) {}
                                    }

    /**
     * InetAddress.getByAddress accepts 4- or 16-byte arrays and throws UnknownHostException for
     * any other length.
     */
    @Override
    public InetAddress              doGetByAddress(byte[] aLocalhostBytes) throws UnknownHostException
                                    {return InetAddress.getByAddress(aLocalhostBytes);}

    /**
     * URI.getHost returns null when the URL has no parsable host, and a malformed URL throws
     * URISyntaxException.
     */
    @Override
    public String                   doGetHost(String aUrl) throws Exception
                                    { return (new URI(aUrl)).getHost(); }
    
    @Override
    public String                   doGetPath(String aUrl) throws Exception
                                    { return (new URI(aUrl)).normalize().getPath(); }
}
