package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.GeneralUtil;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.cluster.IBdNoReplicate;
import com.ixderio.util.Shared;

import java.util.Calendar;
import java.util.List;

/**
 * Used to keep track of past and present builds installed on this machine.
 * Information tracked:
 * - Current build
 * - Build history
 */
public class BuildHistory extends BaseData implements IBdNoReplicate {
	//---------------------------------------------------------------------------
	// @@Start BuildHistory.parent
	// @@Stop
	//---------------------------------------------------------------------------
	public static final String KEY_ID = "Config.BuildHistory"; // @@ BuildHistory.KEY_ID

	//---------------------------------------------------------------------------
	// @@Start BuildHistory.fields
	//---------------------------------------------------------------------------
	private String itsCurrentBuild; // @@ BuildHistory.itsCurrentBuild String
	private VectorOfString itsHistory; // @@ BuildHistory.itsHistory VectorOfString [smarttrim]
	// @@Stop

	//---------------------------------------------------------------------------
	/**
	 * Inserts the build config in the design catalog when it does not exist.
	 */
	public static void create() throws APIException {
		// Returns early so an existing history is never replaced; create only inserts when the key
		// is absent.
		if (Shared.designConfigMgr().keyExists(KEY_ID))
			return;

		BuildHistory aBH = new BuildHistory();
		// A null value adds no entry here; updateHistory then records the real build together with
		// this host.
		aBH.init(null);
		aBH.updateHistory();
		Shared.designConfigMgr().put(aBH);
	}
	
	void init(String aVal) throws APIException {
		_setIsPublished(true);

		setKeyID(KEY_ID);
		// Only a non-blank value adds a history entry, and its host field is then "N/A".
		if(!BaseUtil.isBlank(aVal)) {
			addBuildInfo(aVal, "N/A");
		}
	}

	// @@Start BuildHistory.accessors
	public String getCurrentBuild() throws APIException { // @@ BuildHistory.getCurrentBuild C
		get();
		return itsCurrentBuild;
	}

	public void setCurrentBuild(String aVal) throws APIException { // @@ BuildHistory.setCurrentBuild M
		preSet();
		itsCurrentBuild = aVal;
		postSet();
	}

	public VectorOfString getHistory() throws APIException { // @@ BuildHistory.getHistory C
		get();
		return itsHistory;
	}

	public void setHistory(VectorOfString aVal) throws APIException { // @@ BuildHistory.setHistory M
		preSet();
		itsHistory = aVal;
		postSet();
	}
	// @@Stop

	/**
	 * Updates the BuildHistory object current build with build taken from ProductInfo.
	 * If the build info is different from the one known by BuildHistory, it adds build history info.
	 */
	public void updateHistory() throws APIException {
		String aCurBuild = ProductInfo.getBuildNumber();
		// An unchanged build adds nothing, so restarts with the same build keep the history short;
		// a first run with no current build always adds one entry.
		if (BaseUtil.equals(aCurBuild, getCurrentBuild()))
			return;

		setCurrentBuild(aCurBuild);
		addBuildInfo(aCurBuild, GeneralUtil.getCanonicalHostName());
	}

	private void addBuildInfo(final String aBuild, final String aHost) throws APIException {
		// Each entry has three tab-separated fields: build, formatted date, host.
		StringBuffer aSB = new StringBuffer(128);

		Calendar aCal = Calendar.getInstance();
		String aDate = Serializer.formatCalendar(aCal, Serializer.getCalendarFormat());

		synchronized(aSB) {
			aSB.append(aBuild);
			aSB.append('\t');
			aSB.append(aDate);
			aSB.append('\t');
			aSB.append(aHost);
		}

		VectorOfString aHist = getHistory();
		// A null history is replaced by a new list stored through setHistory before the entry is
		// appended, so the first entry lands in the stored list.
		if (aHist == null) {
			aHist = new VectorOfString(1);
			setHistory(aHist);
		}
		aHist.add(aSB.toString());
	}

	@Override
	protected void subValidate(List<APIException> aExList) throws APIException {
		super.subValidate(aExList);

		// The current build must not be blank for this object to validate.
		Util.validateNotIsBlank(aExList, this, "currentBuild", itsCurrentBuild, false);
	}
}
