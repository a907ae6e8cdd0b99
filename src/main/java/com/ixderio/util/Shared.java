package com.ixderio.util;

import com.ixderio.APIFactory;
import com.ixderio.APISession;
import com.ixderio.AccessControlState;
import com.ixderio.ProductInfo;
import com.ixderio.config.BaseData;
import com.ixderio.config.IConfigMgr;

// TODO: move to agent
public class Shared {
	// ---------------------------------------------------------------------------
	// member variables

	private static class LazyInitializers {
		// ---------------------------------------------------------------------------
		// constants

		private static final IConfigMgr itsDesignConfigMgr;
		private static final IConfigMgr itsRuntimeConfigMgr;

		private static final IConfigMgr itsLocalConfigMgr;

		private static final APISession itsDesignSession;
		private static final APISession itsLocalSession;

		// ---------------------------------------------------------------------------
		// static fields

		static {
			// note we need to bypass empty account list in AccessControlState because we are setting up the standard
			// cache object and it is the one accessing KB/Settings

			AccessControlState.startImpersonateSuperuser(); // local calls in this block are to standard cache, so we
															// need to impersonate
			// to accessing the AC-list+Users from the common settings. Object which are locally created will not use
			// impersonation.
			try {

				// Locals gather the results so each final field is assigned exactly once. Anything
				// not reached before a failure stays null.
				APISession designSess = null;
				APISession localSess = null;
				IConfigMgr mgrI = null;
				IConfigMgr localMgrI = null;
				IConfigMgr standardMgrI = null;

				try {
					designSess = APIFactory.sessionCreate("standard://");
					mgrI = designSess.create(IConfigMgr.class);

					String localURI;
					// With assertions enabled the local session uses the standard cache,
					// otherwise it uses the local one.

					boolean useStandard = false;
					// The single = is an assignment inside the assert. It runs only with
					// assertions enabled and always passes, because the value is true.
					assert useStandard = true; // set only when assertions are enabled
					localURI = useStandard ? "standard://" : "loglocal://";

					localSess = APIFactory.sessionCreate(localURI);
					localMgrI = localSess.create(IConfigMgr.class);

					if (!ProductInfo.isIxderioServer()) {
						// Only created outside the server, so on the server the runtime manager
						// stays null.
						standardMgrI = (IConfigMgr) APIFactory.remoteCreate("cached://", IConfigMgr.class);
					}

				} catch (Throwable t) {
					// Failures are printed, not rethrown, so class initialization still completes.
					// A failure on the first session leaves every field null.
					t.printStackTrace();
				}
				itsDesignSession = designSess;
				itsDesignConfigMgr = mgrI;
				// This is set even when the design manager is null.
				BaseData._setDefaultConfigMgr(itsDesignConfigMgr); // the design config mgr is the default one

				itsRuntimeConfigMgr = standardMgrI;
				itsLocalSession = localSess;
				itsLocalConfigMgr = localMgrI;

			} finally {
				// Impersonation ends even if something above throws.
				AccessControlState.endImpersonate();
			}
		}
	}

	// ---------------------------------------------------------------------------
	// design returns the object that should be used to access catalog objects
	// during designtime. This is used mainly to migrate the objects from the
	// cache object. Potentially the production server is having a different set
	// of properties, so this is used to perform the migration.
	public static IConfigMgr designConfigMgr() {
		// When an access-control state is defined, the local manager is used instead of the design
		// one. The same rule applies to designSession().
		if (AccessControlState.defined()) {
			return LazyInitializers.itsLocalConfigMgr;
		} else {
			return LazyInitializers.itsDesignConfigMgr;
		}
	}

	public static APISession designSession() {
		if (AccessControlState.defined()) {
			return LazyInitializers.itsLocalSession;
		} else {
			return LazyInitializers.itsDesignSession;
		}
	}

	// ---------------------------------------------------------------------------
	// runtime returns the object that should be used to access catalog objects
	// during runtime. this is mainly used on getting environment information.
	// NOTE: it is allowed to be null.
	public static IConfigMgr runtimeConfigMgr() {
		return LazyInitializers.itsRuntimeConfigMgr;
	}

	//
	// constants
	//
	// weather to use runtime configmgr or design configmgr.
	// this is used because in some code we cannot tell if
	// we are running agent server or agenbut we do
	// know that it should be used in a design like manner.
	public static final int kRuntimeOnly = 0; // runtime if possible, null on error.
	public static final int kRuntimeDesign = 1;

	public static final int kDefault = kRuntimeDesign;

	// accessing config mgr. unless kRuntimeOnly, falls back to the design config mgr.
	public static IConfigMgr runtimeConfigMgr(int migrationMode) {
		// kRuntimeOnly may return null. Unknown modes behave like kRuntimeDesign.
		IConfigMgr retVal = LazyInitializers.itsRuntimeConfigMgr;
		switch (migrationMode) {
		case kRuntimeOnly:
			break;
		case kRuntimeDesign:
		default:
			if (retVal == null) {
				retVal = LazyInitializers.itsDesignConfigMgr;
			}
			break;
		}
		return retVal;
	}
}
