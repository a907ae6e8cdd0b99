package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.VectorOfString;

import java.io.Serializable;
import java.util.List;

/**
 * Interface to Ixderio Configuration manager.
 */

public interface IConfigMgr extends IConfigTask {
    static final int MAX_RECORDS = -1;

    /**
     * A query-by-example search request.
     */
    public static class ConfigSearchQuery implements Serializable {
        /** Example Object to match against. */
        protected BaseData itsQBE;

        /** How many results to return. */
        protected int itsMaxResults;

        /**
         * Leaves the example object null and the result limit 0.
         */
        public ConfigSearchQuery() {
        }

        public ConfigSearchQuery(BaseData obj) {
            // Defaults the result limit to 0.
            this(obj, 0);
        }

        public ConfigSearchQuery(BaseData obj, int max) {
            itsQBE = obj;
            itsMaxResults = max;
        }

        public BaseData getQBE() {
            return itsQBE;
        }

        public void setQBE(BaseData qbe) {
            itsQBE = qbe;
        }

        public int getMaxResults() {
            return itsMaxResults;
        }

        public void setMaxResults(int limit) {
            itsMaxResults = limit;
        }
    }
    
    /**
     * Result of startup call.
     */
    public static class InitResult {
   
        /**
         * The constructor is private, so these three are the only values and can be compared with
         * ==. toString() returns the name.
         */
        public final static InitResult EMPTY = new InitResult("EMPTY");         
        public final static InitResult REPLICATABLE_ONLY = new InitResult("REPLICATABLE_ONLY"); 
        public final static InitResult FULL = new InitResult("FULL");

        private final String itsName;

        private InitResult(String name) {
            itsName = name;
        }

        public String toString() {
            return itsName;
        }
    }
    
    /**
     * Searches for all objects that match a qbe object.
     */
    public BaseData.VectorOf search(ConfigSearchQuery query) throws APIException;
    
    /**
     * Finds configuration objects matching a prototype; results are placed into the output list.
     * 
     * @param prototype - an "example" of what is being searched for.
     * @param output - A list for the results.
     */
    public <T extends BaseData> void find(T prototype, List<? super T> output) throws APIException;
    
    /**
     * Runs the given matcher; results are placed into the output list.
     */
    public <T extends BaseData> void executeMatcher(IBaseDataMatcher matcher, List<? super T> output) throws APIException;

    /**
     * Deletes the object with the given key.
     */
    public void delete(String keyID) throws APIException;

    /**
     * Deletes the objects with the given keys in one transaction.
     */
    public void deleteMany(VectorOfString keyIDs) throws APIException;

    /**
     * Get the number of objects of the given category.
     *
     * @param categoryName the category name
     * @return the number of objects
     */
    public int getCount(String categoryName) throws APIException;
    
    /**
     * Sets autosave settings.
     *
     * @param interval auto-save interval
     */
    public void setAutosave(int interval) throws APIException;
    
    /**
     * Gets the last time configuration was changed.
     * 
     * @return the timestamp of the last change to configuration
     */
    public long lastChanged() throws APIException;
    
    /**
     * Saves the current configuration to a single file.
     * 
     * @param path the name of the output file
     */
    public void saveAs(String path) throws APIException;
    
    /**
     * Saves the current configuration.  
     */
    public void save() throws APIException;

    /**
     * Saves debug information.
     */
    public String saveDebug(String path) throws APIException;

    /**
     * Loads the configuration.
     */
    public InitResult load() throws APIException;
    
    /**
     * Synchronizes the configuration.
     */
    public void synchronize() throws APIException;
    
    /**
     * Categories are named by String here, unlike the Class used by ICallbackDispatcher.
     */
    public void register(String categoryName, ICallback callback) throws APIException;

    public void unregister(String categoryName, ICallback callback) throws APIException;
}
