package com.ixderio.db.sitecriteria;

import com.ixderio.APIException;

import java.util.List;

public interface ISite {

    /**
     * Returns the ids of the site levels.
     */
     public List<String> fetchLevelIDs() throws APIException;
}
