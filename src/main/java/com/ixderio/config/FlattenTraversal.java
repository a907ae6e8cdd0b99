package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.InternalErrorException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class to traverse a <code>BaseData</code> hierarchy and create a
 * flat list of the <code>BaseData</code> instances in it.  The collected
 * set is emptied again by <code>reset()</code>.
 */
public class FlattenTraversal extends BaseDataTraversal 
                               implements Iterable<BaseData> {

    protected Set<BaseData> itsBDs;

    /**
     * Constructor
     */
    public FlattenTraversal() {
    	reset();
    }

    @Override
    public void reset() {
        // A fresh set on every reset, so earlier iterators keep the old contents. The set is
        // ordered by KeyID, so objects that compare equal by that comparator are kept once.
        itsBDs = new TreeSet<BaseData>(BaseData.COMPARATOR_KEYID);
        super.reset();    	
    }

    /**
     * Returns an iterator over the collected BaseData objects, ordered by KeyID.
     */
    public Iterator<BaseData> iterator() {
        return itsBDs.iterator();
    }

    /**
     * Hook on a BaseData Processor.
     */
    @Override
    protected void processBaseData(BaseData bd) throws APIException {
        // Checked before adding because the set orders by KeyID; a blank key would defeat that
        // ordering.
        if (BaseUtil.isBlank(bd.getKeyID())) throw new InternalErrorException("All Existing BaseData's must have KeyIDs. " + bd.getClass().getName());
        itsBDs.add(bd);
        super.processBaseData(bd);
    }

}
