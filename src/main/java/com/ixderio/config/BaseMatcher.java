/*
 * Finds the BaseData objects that match a criteria object, a template whose non-null fields
 * describe what to look for. findMatches first walks the criteria and every BaseData nested in its
 * fields or BaseData vectors, and picks a candidate set for each one. That set is the smallest
 * index set among its indexed field values, or every instance of its class from the context's root
 * partition when no index applies. The sets are stored in the context; getMatchedObjects then
 * reads the criteria's set back, filters candidates by class and read permission, and keeps those
 * that objectMatch accepts. Subclasses supply objectMatch and use the index lookups and
 * null-tolerant comparison helpers.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.InternalErrorException;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.tieredadmin.TieredAdminHelper;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class BaseMatcher implements IBaseDataMatcher {
    /**
     * Per-object read check; getMatchedObjects calls it only when the criteria class does not
     * grant reading other users' objects.
     */
    protected boolean canRead(BaseData bd) throws APIException {
        return BDAccessControl.readPermission(bd, null, -1);
    }

    /**
     * @see com.ixderio.config.IBaseDataMatcher#findMatches(com.ixderio.config.BaseData, com.ixderio.config.IBaseDataMatcher.MatcherContext)
     */
    public List<? extends BaseData> findMatches(BaseData criteria, IBaseDataMatcher.MatcherContext matcherContext) throws APIException {
        if (criteria == null)
            return Collections.emptyList();

        // Keyed by identity, so the top-level criteria and each nested criteria object get their
        // own candidate collection even when they compare equal.
        Map<BaseData,Collection<IBaseDataRef>> sourceDomains = new IdentityHashMap<BaseData,Collection<IBaseDataRef>>();
        buildSearchDomains(criteria, sourceDomains, matcherContext);
        if (Util.isBlank(sourceDomains))
            return Collections.emptyList();

        // getMatchedObjects reads candidates back through the context, so the domains must be
        // stored before it runs.
        matcherContext.setSourceDomains(sourceDomains);

        return getMatchedObjects(criteria, matcherContext);
    }

    protected List<? extends BaseData> getMatchedObjects(BaseData criteria, IBaseDataMatcher.MatcherContext matcherContext) throws APIException {
        if (criteria == null)
            return Collections.emptyList();
        Collection<IBaseDataRef> beds = matcherContext.findInstancesFromSourceDomain(criteria);
        if (Util.isBlank(beds))
            return Collections.emptyList();

        // Zero or a negative value means no limit; with 5, the loop stops after the fifth accepted
        // match, however many candidates were rejected before it.
        int maxResults = matcherContext.getMaxResults();
        List<BaseData> result = new ArrayList<BaseData>(beds.size());
        Iterator<BaseData> it = new BaseData.BDRefUnwrapperIterator<BaseData>(beds.iterator());
        int numResults = 0;
        // Computed once for the criteria class, so the per-candidate canRead call is skipped when
        // the user may read all objects of that class.
        boolean canReadAll = TieredAdminHelper.canReadOtherUsersObjects(criteria.getClass());
        Class<?> criteriaClass = criteria.getClass();
        while (it.hasNext() && (maxResults <= 0 || numResults < maxResults)) {
            BaseData candidate = it.next();
            // isInstance also admits subclasses of the criteria class; instances of other classes
            // and null refs are dropped before the comparatively costly objectMatch.
            if (candidate != null
                && criteriaClass.isInstance(candidate)
                && (canReadAll || canRead(candidate))) {
                if (objectMatch(criteria, candidate, matcherContext)) {
                    result.add(candidate);
                    ++numResults;
                }
            }
        }
        return result;
    }

    public boolean objectMatch(BaseData criteria, BaseData candidate, MatcherContext matcherContext) throws APIException {
        // The base matcher cannot compare; any subclass used through getMatchedObjects must
        // override this, or the first candidate that passes the filters raises this error.
        throw new InternalErrorException("Not Implemented!");
    }

    /**
     * The root partition is keyed by exact class name, so the set holds only instances registered
     * under that class, not its subclasses.
     */
    private Set<IBaseDataRef> getInstanceMap(BaseData bd, MatcherContext context) {
        String className = bd.getClass().getName();
        return context.getRootPartition().get(className);
    }

    /**
     * Returns null, not an empty iterator, when the class has no entry in the root partition.
     */
    protected <T extends BaseData> Iterator<T> getInstancesIterator(Class<? extends T> bdClass, MatcherContext context) {
        Set<IBaseDataRef> result = context.getRootPartition().get(bdClass.getName());
        if (result == null)
            return null;

        Iterator<IBaseDataRef> it = result.iterator();
        return new BaseData.BDRefUnwrapperIterator<T>(it);
    }

    /**
     * The index table lives on the field's FieldInfo; a missing FieldInfo is an internal error,
     * and a null table means the field is not indexed.
     */
    private Map<Object, Set<IBaseDataRef>> getIndex(Class<? extends BaseData> bdClass, String fieldName) throws APIException {
        FieldInfo finfo = Util.getFieldInfo(bdClass, fieldName);
        if (finfo == null)
            throw new InternalErrorException("Failed to locate field info for: "+fieldName+"#"+bdClass.getName());

        return finfo._getIndexTable();
    }

    /**
     * The index maps a field value to the refs of objects holding that value; null means no object
     * holds it. The returned set unwraps refs into their BaseData objects as it is read.
     */
    protected <T extends BaseData> Set<T> getIndexMatches(Class<T> fieldClass, String fieldName, Object fieldValue) throws APIException {
        Map<Object, Set<IBaseDataRef>> index = getIndex(fieldClass, fieldName);
        if (index == null)
            throw new InternalErrorException("Failed to locate index for: "+fieldName+"#"+fieldClass.getName());

        Set<IBaseDataRef> result = index.get(fieldValue);
        if (result == null)
            return null;

        // Wrap the index set so that it yields the referenced BaseData objects
        return new BaseData.BDRefUnwrapperSet<T>(result);
    }

    /**
     * Chains the iterators of every value set in the index, so callers walk every object that has
     * any indexed value for the field; null when the index is empty.
     */
    protected <T extends BaseData> Iterator<T> getAllBDsWithFieldSet(Class<T> fieldClass, String fieldName) throws APIException {
        Map<Object, Set<IBaseDataRef>> index = getIndex(fieldClass, fieldName);
        if (index == null)
            throw new InternalErrorException("Failed to locate index for: "+fieldName+"#"+fieldClass.getName());

        Collection<Set<IBaseDataRef>> refsets = index.values();

        if (BaseUtil.isBlank(refsets))
            return null;

        // Iterate across all the sets stored as index values
        BaseData.IteratorOfSetsIterator<IBaseDataRef> sets = new BaseData.IteratorOfSetsIterator<IBaseDataRef>(refsets.iterator());
        return new BaseData.BDRefUnwrapperIterator<T>(sets);
    }

    /**
     * Returns the index's keySet view, not a copy, so later index changes show through it.
     */
    protected <T extends BaseData> Set<?> getAllFieldValues(Class<T> fieldClass, String fieldName) throws APIException {
        Map<Object, Set<IBaseDataRef>> index = getIndex(fieldClass, fieldName);
        if (index == null)
            throw new InternalErrorException("Failed to locate index for: "+fieldName+"#"+fieldClass.getName());

        Set<Object> result = index.keySet();
        if (BaseUtil.isBlank(result))
            return null;

        return result;
    }

    /**
     * Looks up the itsKeyID index on BaseData; if several objects share the key, the first one the
     * set yields is returned.
     */
    protected BaseData getBaseData(String keyId) throws APIException {
        Set<BaseData> result = getIndexMatches(BaseData.class, "itsKeyID", keyId);
        if (BaseUtil.isBlank(result))
            return null;

        Iterator<BaseData> it = result.iterator();
        if (it.hasNext())
            return it.next();
        else
            return null;
    }

    protected int getCount(Class<? extends BaseData> bdClass, MatcherContext context) {
        return BaseUtil.size(context.getRootPartition().get(bdClass.getName()));
    }

    /**
     * The ref carries only the key ID; equals and hashCode use that ID alone, so it can serve as a
     * lookup key, but fetching or clearing through it throws.
     */
    protected IBaseDataRef getBaseDataRef(String keyId) {
        return new FakeRef(keyId);
    }

    private void buildSearchDomains(BaseData criteria, Map<BaseData,Collection<IBaseDataRef>> beds, IBaseDataMatcher.MatcherContext matcherContext) throws APIException {
        // Checking the map before recursing ends cycles among criteria objects and avoids building
        // a domain twice.
        if (!beds.containsKey(criteria)) {
            Collection<IBaseDataRef> sourceDomain = buildSearchDomain(criteria, matcherContext);
            // The domain is stored before the matcher check, so a criteria object with its own
            // matcher still gets an entry, but its fields are not descended into.
            beds.put(criteria, sourceDomain);
            if (criteria.fetchBaseDataMatcher() != BaseDataMatcher.getInstance()) {
                // criteria can handle it's own matching
                return;
            }
            Field[] flds = Util.getAllFields(criteria.getClass());
            // Unlike in buildSearchDomain, any non-null field counts here, indexed or not.
            boolean hasCriteria = false; // no field set means all objects of this type
            for (int ix=0; ix <flds.length; ix++) {
                Object next = Reflection.getField(flds[ix], criteria);
                if (next != null) {
                    hasCriteria = true;
                }
                if (next instanceof BaseData) {
                    buildSearchDomains((BaseData)next, beds, matcherContext);
                }
                // RecordSet contents are not traversed
                else if (! (next instanceof RecordSet) && Util.vecIsBaseData(next)) {
                  // Only vectors whose contents Util.vecIsBaseData accepts are walked, element by
                  // element; RecordSet values are left out.
                  Vector<BaseData> vbeds = (Vector)next;
                  for (int z1 = 0; z1 < vbeds.size(); z1++) {
                    buildSearchDomains(vbeds.get(z1), beds, matcherContext);
                  }
                }
            }
            if (!hasCriteria) {
                // A criteria object with no fields set is switched to the any-object matcher,
                // which changes the caller's criteria object.
                criteria.updateBaseDataMatcher(AnyBaseDataMatcher.getInstance());
            }
        }
    }

    @SuppressWarnings("unchecked")
	private Collection<IBaseDataRef> buildSearchDomain(BaseData criteria, IBaseDataMatcher.MatcherContext matcherContext) throws APIException {
        // Stays null until an indexed value yields a non-empty set; the first such set sets both
        // smallest and smallestSize.
        Set<IBaseDataRef> smallest = null;

        boolean hasCriteria = false;
        try {
            int smallestSize = Integer.MAX_VALUE;
            // If we need to determine the candidate set for the template, use the
            // field values that have indexes as a way to locate the smallest candidate set.
            if (criteria.fetchBaseDataMatcher() == BaseDataMatcher.getInstance()) {
                Util.FieldInfoEx finfos = Util.getAllFieldInfo(criteria.getClass());
                FieldInfo[] infos = finfos.itsFieldInfos;
                Field[] flds = finfos.itsFields;
                for (int i1=0; i1<infos.length; ++i1) {
                    FieldInfo finfo = infos[i1];
                    Map<Object, Set<IBaseDataRef>> indexTable = finfo._getIndexTable();
                    if (indexTable == null)
                        continue;

                    Object fieldValue = Reflection.getField(flds[i1], criteria);
                    // Ignore any field values that are empty
                    if (Util.isBlank(fieldValue))
                        continue;
                    // HACK: Support for strings which start with '~'...
                    if (fieldValue instanceof String) {
                        String value = (String) fieldValue;
                        // A string value starting with '~' is not looked up in the index, so it
                        // does not narrow the candidate set.
                        if (value.charAt(0) == '~')
                            continue;
                    }
                    // HACK: For BaseData, only use them if a key ID has been set
                    if (fieldValue instanceof BaseData) {
                        BaseData bd = (BaseData) fieldValue;
                        // A nested BaseData narrows the search only when it has a key ID and uses
                        // the default matcher.
                        if (Util.isBlank(bd.getKeyID()) || bd.fetchBaseDataMatcher() != BaseDataMatcher.getInstance())
                            continue;
                    }
                    hasCriteria = true;

                    Set<IBaseDataRef> matches = null;
                    // Every element of a vector value must appear in the index. With values a and
                    // b whose sets have 4 and 2 refs, b's set becomes smallest; if either has no
                    // set, the result is empty.
                    if (fieldValue instanceof Vector) {
                        Vector<?> values = (Vector<?>) fieldValue;
                        for (int ix=0; ix<values.size(); ix++) {
                            matches = indexTable.get(values.get(ix));
                            if (BaseUtil.isBlank(matches)) {
                                // An element that no object holds means no candidate can match, so
                                // the search ends with an empty set.
                                return Collections.emptySet();
                            }
                            if (matches.size() < smallestSize) {
                                smallest = matches;
                                smallestSize = matches.size();
                            }
                        }
                    } else {
                        matches = indexTable.get(fieldValue);
                        if (BaseUtil.isBlank(matches))
                            return Collections.emptySet();
                        if (matches.size() < smallestSize) {
                            smallest = matches;
                            smallestSize = matches.size();
                        }
                    }
                    // No candidate set was found for this indexed value,
                    // so the result will always be empty.
                    if (smallest == null)
                        return Collections.emptySet();
                }
            }
            // hasCriteria here means at least one indexed value was looked up successfully, so
            // smallest holds the narrowest set found.
            if (hasCriteria) {
                // We found some field values that were indexes - use the smallest result set to
                // avoid doing a whole load of comparisons using objectMatch(criteria, candidate)
                return smallest;
            } else{
                // useInstanceMap

                // Looking for an object that has nothing set, which means retrieve all
                // objects of this type...
                Set<IBaseDataRef> insts = getInstanceMap(criteria, matcherContext);
                // Return the set of instances to use for matching,
                // or an empty set if there are none
                if (insts != null)
                    return insts;

                return Collections.emptySet();
            }
        } catch (APIException axcp) {
            // APIExceptions pass through unchanged; any other failure is wrapped with the
            // find-failed message.
            throw axcp;
        } catch (Throwable thrw) {
            throw new APIException(thrw, CfgmgrMessages.kFindFailed);
        }
    }

    /**
     * A null target places no constraint, and a null source counts as false. For example, source
     * null with target false matches, while source true with target false does not.
     */
    protected boolean matches(Boolean source, Boolean target) {
        if (target == null)
            return true;
        if (source != null && source.booleanValue() == true)
            return target.booleanValue();
        else
            return !target.booleanValue();
    }

    /**
     * A null target matches anything; otherwise the source must be equal, so a null source fails.
     */
    protected boolean matches(String sourceValue, String targetValue) {
        if (targetValue == null)
            return true;
        return targetValue.equals(sourceValue);
    }

    protected boolean matches(Integer sourceValue, Integer targetValue) {
        if (targetValue == null)
            return true;
        return targetValue.equals(sourceValue);
    }

    /**
     * Ties go to lhs; when both are null, the result is null.
     */
    protected <T> Collection<T> smallestCollection(Collection<T> lhs, Collection<T> rhs) {
        // If either are null, take the other
        if (lhs == null)
            return rhs;
        if (rhs == null)
            return lhs;

        // Otherwise, take the smaller of the two
        if (lhs.size() <= rhs.size())
            return lhs;
        else
            return rhs;
    }

    private static class FakeRef implements IBaseDataRef {
        private final String itsKeyID;
        FakeRef(String keyID) {
            itsKeyID = keyID;
        }

        public BaseData fetchBaseData() {
            throw new RuntimeException("Not implemented");
        }

        public void clear() {
            throw new RuntimeException("Not implemented");
        }

        public String getKeyID() {
            return itsKeyID;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal to any IBaseDataRef implementation that carries the same key ID, not only to
            // another FakeRef.
            if (obj instanceof IBaseDataRef) {
                String keyID = ((IBaseDataRef) obj).getKeyID();
                return itsKeyID.equals(keyID);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return itsKeyID.hashCode();
        }

        @Override
        public String toString() {
            return "Fake BaseData Ref : "+itsKeyID;
        }
    }
}
