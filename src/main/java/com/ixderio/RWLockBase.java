package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

/**
 * Maps InterruptedException from the underlying operations to APIException; IllegalStateException
 * from them passes through unchanged.
 */
abstract class RWLockBase extends IRWLock {

    /** Obtain this Lock for reading.  Every call to {@link #forReading()}
    *   must be balanced with a call to {@link #release()}.
    *   An interruption while waiting is reported as an APIException.
    */
    public void forReading() throws APIException {
        try {
            _forReading();
        }
        catch (InterruptedException ex) {
            // The InterruptedException is kept as the cause so callers can unwrap it and see the
            // interruption.
            APIException wrapperEx = new APIException(ex,ApplicationMessages.INTERRUPTED_EX);
            if (!wrapperEx.wasLogged()) {
                Log.log(ApplicationMessages.API_EX, wrapperEx);
                wrapperEx.wasLogged(true);
            }
            throw wrapperEx;
        }
    }

    /** Obtain this Lock for writing.  Every call to {@link #forWriting()}
    *   must be balanced with a call to {@link #release()}.
    *   An interruption while waiting is reported as an APIException.
    */
    public void forWriting() throws APIException {
        try {
            _forWriting();
        }
        catch (InterruptedException ex) {
            APIException wrapperEx = new APIException(ex,ApplicationMessages.INTERRUPTED_EX);
            if (!wrapperEx.wasLogged()) {
                Log.log(ApplicationMessages.API_EX, wrapperEx);
                wrapperEx.wasLogged(true);
            }
            throw wrapperEx;
        }
    }

    /** Release the last read or write lock obtained by the current thread.
    */
    public void release() throws APIException {
        try {
            _release();
        }
        catch (InterruptedException ex) {
            APIException wrapperEx = new APIException(ex,ApplicationMessages.INTERRUPTED_EX);
            if (!wrapperEx.wasLogged()) {
                Log.log(ApplicationMessages.API_EX, wrapperEx);
                wrapperEx.wasLogged(true);
            }
            throw wrapperEx;
        }
    }

    /**
     * Implementations throw IllegalStateException when locks are released more often than
     * acquired, or their counts stop agreeing.
     */
    protected abstract void _forReading() throws InterruptedException;
    protected abstract void _forWriting() throws InterruptedException;
    protected abstract void _release() throws InterruptedException;
}
