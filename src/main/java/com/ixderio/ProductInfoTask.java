/*
 * Builds a plain-text diagnostic report and the product version record for a remotely callable
 * task. getVersion fills a ProductVersion from ProductInfo and the design-time ProductSettings.
 * getFullDetails writes fixed sections in order into one StringWriter: version, start time,
 * directories, sorted Java and APIFactory properties, environment, host and interface addresses,
 * DNS cache settings and security providers. When the long flag is set, it adds per-name lookups
 * and hardware output from an OS command. Most sections catch their own failures and print them
 * inline, but a failure while gathering host details throws APIException and ends the whole
 * report.
 */
package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.Serializer;
import com.ixderio.eventlog.EventLogSettings;
import com.ixderio.io.IOUtil;
import com.ixderio.util.Shared;
import com.ixderio.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import sun.net.InetAddressCachePolicy;

/**
* Provides detailed product specific information.
*
*/
public class ProductInfoTask extends RMIUnicastRemoteObject implements IProductInfoTask
{

	//==================================================================================================
	// Public (from interface IProductInfoTask)
	//==================================================================================================

	/**
	* Retrieves the version of the remote product.
	*
	* @return The version of the remote product.
	*/
	@Override
	public ProductVersion getVersion()
		throws APIException
	{
		ProductVersion res = new ProductVersion();
		res.Name = ProductInfo.getProductName();
		res.Version = ProductInfo.getProductVersion();
		res.LogicalVersion = ProductInfo.getLogicalProductVersion();
		res.MajorVersion = ProductInfo.getMajorVersion();
		res.MinorVersion = ProductInfo.getMinorVersion();
		res.BuildDate = ProductInfo.getBuildDate();
		res.BuildNumber = ProductInfo.getBuildNumber();
		res.OfficialBuild = ProductInfo.isOfficialBuild();
		res.MemberID = ProductInfo.getMemberID();

		// When the design configuration has no ProductSettings entry, InstanceID stays null, and
		// ProductVersion.write prints it as "null".
		ProductSettings settings = ProductSettings.designSingleton();
		if (settings != null)
		{
			res.InstanceID = settings.getInstanceID();
		}

		return res;
	}

	/**
	* This method returns product specific details used for diagnostic purposes.
	*
	* @return Product specific information
	*/
	@Override
	public String getDetails()
		throws APIException
	{
		// The short form passes false, which drops both the hardware section and the per-name
		// lookups that getAllHostNamesFullDetail performs.
		return getFullDetails(false);
	}

	/**
	* Gets the detailed description about the environment, properties, and network addresses.
	*
	* @param theLongDescFlag Whether long description should be included.
	*
	* @return The detailed description.
	*/
	@Override
	public String getFullDetails(boolean theLongDescFlag)
		throws APIException
	{
		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);
		writer.println("General Information");
		writer.println("==============================================");
		// An APIException from getVersion here propagates and ends the report before any later
		// section is written.
		getVersion().write(writer);
		writer.print("Product started at: ");
		writer.println(Serializer.formatCalendar(ProductInfo.getProductStartedAtTS(), Serializer.getCalendarFormat()));
		writer.print("Support.zip generated at: ");
		// This timestamp is the current time, so it records when this report text was produced,
		// not when the product started.
		writer.println(Serializer.formatCalendar(Calendar.getInstance(), Serializer.getCalendarFormat()));
		writer.println();
		writer.println();
		writer.println("Directory Configuration");
		writer.println("==============================================");
		writer.print("Install: ");
		writer.println(ProductInfo.getInstallDir());
		writer.print("Config: ");
		writer.println(ProductInfo.getConfigDir());
		writer.print("Log: ");
		try
		{
			// If the lookup fails or returns null, the exception text is printed between <<< and
			// >>> in place of the directory, and the report continues.
			EventLogSettings settings = (EventLogSettings)Shared.designConfigMgr().get(EventLogSettings.KEY_ID);
			writer.println(settings.getDirectory());
		}
		catch (Exception e)
		{
			writer.print("<<< ");
			writer.print(e);
			writer.println(" >>>");
		}
		writer.print("Current directory: ");
		try
		{
			// The canonical path of "." resolves the process working directory with symbolic links
			// followed, so the report shows where relative paths really land.
			writer.println(new File(".").getCanonicalPath());
		}
		catch (IOException e)
		{
			writer.print("<<< ");
			writer.print(e);
			writer.println(" >>>");
		}
		writer.print("System directory: ");
		writer.println(OS.getSystemDir());
		writer.print("Temp directory: ");
		writer.println(OS.getTempDirPath());
		writer.println();
		writer.println("Java Properties");
		writer.println("==============================================");
		// Both property sets go through write, which prints them sorted by key and skips a null
		// set.
		write(writer, System.getProperties());
		writer.println();
		writer.println("APIFactory Properties");
		writer.println("==============================================");
		write(writer, APIFactory.itsProperties);
		writer.println();
		writer.println("Environment Variables");
		writer.println("==============================================");
		writer.print(Util.getFullEnv());
		writer.println();
		writer.println("IP Settings");
		writer.println("==============================================");
		writer.println(getAllHostNamesFullDetail(theLongDescFlag));

		writer.println();
		writer.println("Java's DNS cache configuration");
		writer.println("==============================================");
		writer.println(getJavaDnsCacheInfo());
		
		writer.println();
		writer.println("Security Providers");
		writer.println("==============================================");
		writer.println(getSecurityProvidersInfo());
		
		// Hardware output starts an external process, so it only runs in the long form; any
		// Throwable from it becomes a stack trace in the report instead of ending it.
		if (theLongDescFlag)
		{
			writer.println();
			writer.println("Hardware information");
			writer.println("==============================================");
			try
			{
				
				writeHardwareInfo(writer);
			}
			catch (Throwable e)
			{
				e.printStackTrace(writer);
			}
		}
		writer.flush();
		return buffer.toString();
	}
	
	private void writeHardwareInfo(PrintWriter theWriter)
			throws IOException, APIException
	{
		// Only SunOS and Linux are handled; on any other system the section stays empty under its
		// heading.
		String osName = System.getProperty("os.name");
		if ("SunOS".equals(osName))
		{
			// the command substitution needs a shell
			execute(theWriter, Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "/usr/platform/`uname -i`/sbin/prtdiag"}));
		}
		else if ("Linux".equals(osName))
		{
			// Runtime.exec(String) splits the command on whitespace, so cat receives both /proc
			// files as separate arguments without any shell.
			execute(theWriter, Runtime.getRuntime().exec("cat /proc/cpuinfo /proc/meminfo"));
		}
	}

	/**
	 * Writes the standard output of the process, followed by its error output if there is any.
	 */
	private void execute(final PrintWriter theWriter, Process process)
			throws IOException, APIException
	{
		// stderr is drained in its own thread so the process cannot block on a full pipe
		Util.StreamToStringThread thread = new Util.StreamToStringThread(process.getErrorStream());
		thread.start();
		try
		{
			// Reading standard output to its end only returns once the process closes that stream,
			// and it must follow the thread start above.
			theWriter.println(IOUtil.toString(process.getInputStream()));
		}
		finally
		{
			// Runs in finally so collected stderr is still written when reading stdout throws; a
			// null or all-whitespace result adds nothing.
			String error = thread.getOutputString();
			if (error != null)
			{
				error = error.trim();
				if (error.length() > 0)
				{
					theWriter.println("*** OUTPUT OF STDERR ***");
					theWriter.println(error);
				}
			}
		}
	}

	//==================================================================================================
	// Private
	//==================================================================================================

	private void write(PrintWriter theWriter, Properties p)
	{
		if (p == null)
			return;
		// propertyNames also yields keys from a Properties defaults chain, which is why values are
		// read with getProperty rather than get.
		Enumeration keys = p.propertyNames();
		ArrayList keyList = new ArrayList(64);
		while (keys.hasMoreElements())
		{
			keyList.add(keys.nextElement());
		}

		// Sorting makes the output order stable, for example "java.version" before "os.name",
		// regardless of hash order.
		Collections.sort(keyList);

		for (int i = 0; i < keyList.size(); i++)
		{
			String key = (String)keyList.get(i);
			String value = p.getProperty(key);
			theWriter.print(key);
			theWriter.print(": ");
			// getProperty returns null for a value that is not a String, and such an entry prints
			// as "key: " with nothing after it.
			if (value == null)
			{
				value = "";
			}
			theWriter.println(value);
		}
	}

	/*
	 * Checks the product name and version between the two servers and throws if they do not match.
	 */
	public static void validateProductMatches(String theHostName, APICredential theAPICredential)
		throws APIException
	{
		// Only the product name and the build number are compared. A different Version,
		// LogicalVersion or BuildDate on the same build number passes.
		// The remote side is contacted first, so a connection failure throws before the local
		// version is read.
		IProductInfoTask remote = BaseUtil.connect(theHostName, IProductInfoTask.class, theAPICredential, true);
		ProductVersion remoteVersion = remote.getVersion();
		IProductInfoTask local = Shared.designSession().create(IProductInfoTask.class);
		ProductVersion localVersion = local.getVersion();
		// Both the product names should match.
		if (!BaseUtil.equals(localVersion.Name, remoteVersion.Name))
		{
			// Message arguments are given local first, then remote, for both mismatch errors.
			throw new APIException(ApplicationMessages.PRODUCT_NAME_MISMATCH, localVersion.Name, remoteVersion.Name);
		}
		// Both the product versions should match.
		if (!BaseUtil.equals(localVersion.BuildNumber, remoteVersion.BuildNumber))
		{
			throw new APIException(ApplicationMessages.PRODUCT_VERSION_MISMATCH, localVersion.BuildNumber, remoteVersion.BuildNumber);
		}
	}
	
	public VectorOfString getAllHostNames()
			throws APIException
	{
		// Names from the canonical host name and from the network interfaces go into the same Set,
		// so a name found by both appears once.
		Set hostNames = GeneralUtil.getAllHostNames(BaseUtil.getCanonicalHostNameAPIEx());
		GeneralUtil.getAllHostNamesFromNetworkInterfaces(false, hostNames);
		return new VectorOfString(hostNames);
	}

	private String getAllHostNamesFullDetail(boolean printNsLookup)
		throws APIException
	{
		try
		{
			StringBuffer result = new StringBuffer(256);
			// In the short form the set stays null; addNslookup is only called when the flag is
			// set, and the blank check further down then skips all lookups.
			Set hostNames = null;
			
			if (printNsLookup)
			{
				// A TreeSet keeps the names sorted and drops exact duplicates, so each distinct
				// string is looked up once, in alphabetical order.
				hostNames = new TreeSet();
			}
			synchronized (result) {
				String  localhostCanonicalHostName = GeneralUtil.getCanonicalHostName();
				result.append("Host name:");
				result.append(GeneralUtil.getHostName());
				result.append("\nCanonical host name:");
				result.append(localhostCanonicalHostName);
				// get data about localhost
				InetAddress addr[] = InetAddress.getAllByName(localhostCanonicalHostName);
				for (int i = 0, max_i = GeneralUtil.length(addr); i < max_i; ++i)
				{
					InetAddress currentAddr = addr[i];
					String hostAdr = currentAddr.getHostAddress();
					String hostName = currentAddr.getHostName();
					String hostCanonicalHostName = GeneralUtil.doGetCanonicalHostName(currentAddr, hostName);
		
					result.append("\nIP Address:").append(hostAdr);
					result.append("\n\tHost name:").append(hostName);
					result.append("\n\tCanonical host name:").append(hostCanonicalHostName);
					if (printNsLookup)
					{
						addNslookup(hostNames, currentAddr);
					}
				}
		
				result.append("\nNetwork interfaces:");
				
				Enumeration e1 = NetworkInterface.getNetworkInterfaces();
				while (e1 != null && e1.hasMoreElements())
				{
					NetworkInterface ni = (NetworkInterface) e1.nextElement();
					// A failure on one interface is logged and the loop moves on, leaving whatever
					// was already appended for that interface in the text.
					try
					{
						result.append("\n  DisplayName: ").append(ni.getDisplayName());
						result.append("\n  Name: ").append(ni.getName());
						int counter = 1;
						for (Enumeration e = ni.getInetAddresses(); e.hasMoreElements();)
						{
							InetAddress ip = (InetAddress) e.nextElement();
							String hostName = ip.getHostName();
							String hostAdr = ip.getHostAddress();
							String hostCanonicalHostName = ip.getCanonicalHostName();
							// The counter restarts for each interface, so the first address of
							// every interface reads Address[1].
							result.append("\n  Address[").append(counter++).append("]:");
							result.append("\n    Host name:").append(hostName);
							result.append("\n    Host address:").append(hostAdr);
							result.append("\n    Canonical Host name:").append(hostCanonicalHostName);
							if (printNsLookup)
							{
								addNslookup(hostNames, ip);
							}
						}
					}
					catch (Throwable e)
					{
						Log.log(ApplicationMessages.EXCEPTION, e);
					}
				}
				
				if (!BaseUtil.isBlank(hostNames))
				{
					result.append('\n');
					for (Iterator it=hostNames.iterator(); it.hasNext();)
					{
						String hostName = (String) it.next();
						Util.nslookup(result, hostName);
					}
				}
	
				return result.toString();
			}
		}
		catch (Throwable e)
		{
			// Any Throwable here, such as a failed name resolution, becomes an APIException that
			// getFullDetails does not catch, so no report is returned.
			throw new APIException(e, ApplicationMessages.EXCEPTION);
		}
	}
	
	private String getJavaDnsCacheInfo()
	{
		StringBuffer result = new StringBuffer();
		synchronized (result) {
		try
		{
			// The parse only checks the format; for example "30" prints as "30". and "abc" gets
			// the invalid-integer note instead of a failure.
			String ttl = java.security.Security.getProperty("networkaddress.cache.ttl");
			result.append("Java security property \"").append("networkaddress.cache.ttl").append("\" is set to ");
			if (ttl == null)
			{
				result.append("null.\n");
			}
			else
			{
				result.append('"').append(ttl).append('"');
				try
				{
					Integer.parseInt(ttl);
					result.append(".\n");
				}
				catch (Throwable t)
				{
					result.append(" which is an invalid integer value.\n");
				}
			}
		}
		catch (Throwable e)
		{
			result.append("Unable to retrieve the Java security property called \"").append("networkaddress.cache.ttl").append("\".\n");
			result.append(APIException.stackDump(e));
		}

		try
		{
			String ttl = System.getProperty("sun.net.inetaddr.ttl");
			result.append("Java system property \"").append("sun.net.inetaddr.ttl").append("\" is set to ");
			if (ttl == null)
			{
				result.append("null.\n");
			}
			else
			{
				result.append('"').append(ttl).append('"');
				try
				{
					Integer.parseInt(ttl);
					result.append(".\n");
				}
				catch (Throwable t)
				{
					result.append(" which is an invalid integer value.\n");
				}
			}
		}
		catch (Throwable e)
		{
			result.append("Unable to retrieve the Java system property called \"").append("sun.net.inetaddr.ttl").append("\".\n");
			result.append(APIException.stackDump(e));
		}

		try
		{
			// If the JDK-internal policy class cannot be loaded or accessed, the resulting error
			// is caught below and replaced with the fallback sentence.
			int timeToLive = getInetAddressCacheTTL();
			result.append("Java's DNS cache has a TTL of ").append(timeToLive).append(" seconds.");
		}
		catch (Throwable e)
		{
			result.append("Unable to retrieve time-to-live of the Java DNS cache (this is most likely not a Sun JVM).");
		}
		return result.toString();
		}
	}

	private static int getInetAddressCacheTTL()
	{
		// The policy value is in seconds, with -1 meaning cache forever and 0 meaning no caching,
		// and the report prints it as is, for example "-1 seconds".
		return InetAddressCachePolicy.get();
	}

	//==================================================================================================
	// Private
	//==================================================================================================

	
	private void addNslookup(Set hostNames, InetAddress a)
	{
		String hostName = a.getHostName();
		String hostAdr = a.getHostAddress();
		// getCanonicalHostName may perform a reverse lookup, so this can be slow for each address.
		String canonicalHostName = a.getCanonicalHostName();
		// The set is case-sensitive, so "Host.Example" and "host.example" are both kept and both
		// looked up, while identical strings are stored once.
		hostNames.add(hostAdr.toLowerCase());
		hostNames.add(hostName.toLowerCase());
		hostNames.add(canonicalHostName.toLowerCase());
		hostNames.add(hostAdr);
		hostNames.add(hostName);
		hostNames.add(canonicalHostName);
	}
	
	private String getSecurityProvidersInfo()
	{
		Provider[] providers = Security.getProviders();
		if(providers == null)
		{
			return "None";
		}
		
		StringBuffer s = new StringBuffer(512);
		for(int i = 0; i < providers.length; i++)
		{
			// Providers are numbered from 1 in preference order, matching the java.security
			// naming, for example "security.provider.1=" followed by the provider's description.
			s.append("security.provider.").append(i + 1).append("=");
			s.append(providers[i].getInfo()).append("\n");
		}
		return s.toString();
	}
}
