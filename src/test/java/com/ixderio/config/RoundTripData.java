/*
 * Holds one private field for each value kind the configuration file stores: text, boxed and
 * primitive numbers, a flag, raw bytes, an encrypted string, a calendar and a date, a log level,
 * typed and untyped vectors, a string array, a name-value pair, and references to objects of this
 * same class. Each property is reached only through its getter and setter. Every getter calls
 * get() before it returns the field. Every setter calls preSet(), assigns, then calls postSet().
 * All reads and writes therefore pass through BaseData in that fixed order.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.LogLevel;
import com.ixderio.NVPair;
import com.ixderio.VectorOfString;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Test model: one property of each kind the configuration file holds.
 */
public class RoundTripData extends BaseData
{
	private String itsText;
	private Integer itsCount;
	/**
	 * This is the only primitive field, so unlike itsCount it cannot be null. Until it is set, it
	 * reads as 0.
	 */
	private int itsSize;
	private Long itsTotal;
	private Boolean itsFlag;
	private Double itsRatio;
	/**
	 * The getter returns this array itself. Changing its elements afterwards alters the field
	 * without any call to preSet or postSet.
	 */
	private byte[] itsData;
	private EncryptedString itsSecret;
	private Calendar itsWhen;
	private Date itsDay;
	private LogLevel itsLevel;
	private VectorOfString itsNames;
	/**
	 * This untyped vector sits beside the typed itsNames so that elements of mixed kinds can be
	 * held.
	 */
	private Vector<Object> itsMixed;
	private String[] itsTags;
	private NVPair itsPair;
	/**
	 * This is a reference to another object of this class, so one object can point to another of
	 * the same kind. itsOthers below holds a BaseData.VectorOf instead.
	 */
	private RoundTripData itsOther;
	private BaseData.VectorOf itsOthers;

	/**
	 * Every accessor pair follows the same pattern, and a new property must keep it. The getter
	 * calls get() first. The setter places the assignment between preSet() and postSet(). If
	 * preSet() throws, the assignment is never reached and the field keeps its old value.
	 */
	public String getText() throws APIException { get(); return itsText; }
	public void setText(String theValue) throws APIException { preSet(); itsText = theValue; postSet(); }
	public Integer getCount() throws APIException { get(); return itsCount; }
	public void setCount(Integer theValue) throws APIException { preSet(); itsCount = theValue; postSet(); }
	public int getSize() throws APIException { get(); return itsSize; }
	public void setSize(int theValue) throws APIException { preSet(); itsSize = theValue; postSet(); }
	public Long getTotal() throws APIException { get(); return itsTotal; }
	public void setTotal(Long theValue) throws APIException { preSet(); itsTotal = theValue; postSet(); }
	public Boolean getFlag() throws APIException { get(); return itsFlag; }
	public void setFlag(Boolean theValue) throws APIException { preSet(); itsFlag = theValue; postSet(); }
	public Double getRatio() throws APIException { get(); return itsRatio; }
	public void setRatio(Double theValue) throws APIException { preSet(); itsRatio = theValue; postSet(); }
	public byte[] getData() throws APIException { get(); return itsData; }
	public void setData(byte[] theValue) throws APIException { preSet(); itsData = theValue; postSet(); }
	public EncryptedString getSecret() throws APIException { get(); return itsSecret; }
	public void setSecret(EncryptedString theValue) throws APIException { preSet(); itsSecret = theValue; postSet(); }
	public Calendar getWhen() throws APIException { get(); return itsWhen; }
	public void setWhen(Calendar theValue) throws APIException { preSet(); itsWhen = theValue; postSet(); }
	public Date getDay() throws APIException { get(); return itsDay; }
	public void setDay(Date theValue) throws APIException { preSet(); itsDay = theValue; postSet(); }
	public LogLevel getLevel() throws APIException { get(); return itsLevel; }
	public void setLevel(LogLevel theValue) throws APIException { preSet(); itsLevel = theValue; postSet(); }
	public VectorOfString getNames() throws APIException { get(); return itsNames; }
	public void setNames(VectorOfString theValue) throws APIException { preSet(); itsNames = theValue; postSet(); }
	public Vector<Object> getMixed() throws APIException { get(); return itsMixed; }
	public void setMixed(Vector<Object> theValue) throws APIException { preSet(); itsMixed = theValue; postSet(); }
	public String[] getTags() throws APIException { get(); return itsTags; }
	public void setTags(String[] theValue) throws APIException { preSet(); itsTags = theValue; postSet(); }
	public NVPair getPair() throws APIException { get(); return itsPair; }
	public void setPair(NVPair theValue) throws APIException { preSet(); itsPair = theValue; postSet(); }
	public RoundTripData getOther() throws APIException { get(); return itsOther; }
	public void setOther(RoundTripData theValue) throws APIException { preSet(); itsOther = theValue; postSet(); }
	public BaseData.VectorOf getOthers() throws APIException { get(); return itsOthers; }
	public void setOthers(BaseData.VectorOf theValue) throws APIException { preSet(); itsOthers = theValue; postSet(); }
}
