package com.ixderio;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Objects;

/**
* Structure containing the current version details of a product cell.
*/
public class ProductVersion 
	implements Serializable, Cloneable
{
	/** The value that builds without hashCode computed, so a server of such a build still reads it. */
	private static final long serialVersionUID = -7914624901616559457L;

	//==================================================================================================
	// Public
	//==================================================================================================

	/**
	 * The product name.
	*/
	public String Name;

	/**
	 * The actual product version.
	*/
	public String Version;

	/** 
	 * The logical product version.
	*/
	public String LogicalVersion;		

	/**
	 * The major version.
	*/
	public String MajorVersion;

	/**
	 * The minor version.
	*/
	public String MinorVersion;

	/**
	 * The build date at which the product cell was built.
	*/
	public String BuildDate;

	/**
	 * The build number of the product cell.
	*/
	public String BuildNumber;

	/**
	 * Set to true if the product cell is an official build, false otherwise.
	*/
	public boolean OfficialBuild;

	/**
	 * The instance ID of the product cell.
	*/
	public String InstanceID;

	/**
	* The member ID of the product cell.
	*/
	public String MemberID;	

	//--------------------------------------------------------------------------------------------------
	// Write
	//--------------------------------------------------------------------------------------------------

	public void write(PrintWriter theWriter)
	{
		final PrintWriter writer = theWriter;
		
		// Fields are written one per line in declaration order. A null field is printed as the
		// text "null".
		writer.print("Name: ");
		writer.println(Name);
		
		writer.print("Version: ");
		writer.println(Version);

		writer.print("LogicalVersion: ");
		writer.println(LogicalVersion);

		writer.print("MajorVersion: ");
		writer.println(MajorVersion);

		writer.print("MinorVersion ");
		writer.println(MinorVersion);

		writer.print("BuildDate: ");
		writer.println(BuildDate);

		writer.print("BuildNumber: ");
		writer.println(BuildNumber);

		writer.print("OfficialBuild: ");
		writer.println(OfficialBuild);

		writer.print("InstanceID: ");
		writer.println(InstanceID);

		writer.print("MemberID: ");
		writer.println(MemberID);
	}

	//==================================================================================================
	// Accessors
	//==================================================================================================

	public String fetchBuildDate()
	{
		return BuildDate;
	}

	public void updateBuildDate(final String buildDate)
	{
		BuildDate = buildDate;
	}

	public String fetchBuildNumber()
	{
		return BuildNumber;
	}

	public void updateBuildNumber(final String buildNumber)
	{
		BuildNumber = buildNumber;
	}

	public String fetchLogicalVersion()
	{
		return LogicalVersion;
	}

	public void updateLogicalVersion(final String logicalVersion)
	{
		LogicalVersion = logicalVersion;
	}

	public String fetchMajorVersion()
	{
		return MajorVersion;
	}

	public void updateMajorVersion(final String majorVersion)
	{
		MajorVersion = majorVersion;
	}

	public String fetchMinorVersion()
	{
		return MinorVersion;
	}

	public void updateMinorVersion(final String minorVersion)
	{
		MinorVersion = minorVersion;
	}

	public String fetchName()
	{
		return Name;
	}

	public void updateName(final String name)
	{
		Name = name;
	}

	public boolean fetchOfficialBuild()
	{
		return OfficialBuild;
	}

	public void updateOfficialBuild(final boolean officialBuild)
	{
		OfficialBuild = officialBuild;
	}

	public String fetchVersion()
	{
		return Version;
	}

	public void updateVersion(final String version)
	{
		Version = version;
	}

	public String fetchInstanceID()
	{
		return InstanceID;
	}

	public void updateInstanceID(final String instanceID)
	{
		InstanceID = instanceID;
	}

	//==================================================================================================
	// Object
	//==================================================================================================

	@Override
	public boolean equals(Object theOther)
	{	
		// The instanceof test also returns false for null, so the cast below cannot fail.
		if (!(theOther instanceof ProductVersion))
		{
			return false;
		}
		if (this == theOther)
		{
			return true;
		}
		ProductVersion that = (ProductVersion) theOther;
		
		// All ten fields take part, including InstanceID and MemberID. Two cells on the identical
		// build but with different instance IDs are therefore not equal.
		return BaseUtil.equals(Name, that.Name) 
		 && BaseUtil.equals(Version, that.Version) 
		 && BaseUtil.equals(LogicalVersion, that.LogicalVersion) 
		 && BaseUtil.equals(MajorVersion, that.MajorVersion) 
		 && BaseUtil.equals(MinorVersion, that.MinorVersion) 
		 && BaseUtil.equals(BuildDate, that.BuildDate) 
		 && BaseUtil.equals(BuildNumber, that.BuildNumber) 
		 && OfficialBuild == that. OfficialBuild 
		 && BaseUtil.equals(InstanceID, that.InstanceID)
		 && BaseUtil.equals(MemberID, that.MemberID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(Name, Version, LogicalVersion, MajorVersion, MinorVersion,
			BuildDate, BuildNumber, OfficialBuild, InstanceID, MemberID);
	}
}
