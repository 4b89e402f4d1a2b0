/*
 * Holds a full-text search query and a list of excluded terms. A non-empty query selects the MATCH
 * path, and a null or empty exclusion array counts as having no exclusions.
 */
package com.clockbyte.vkgroupwatcher.database;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

public class MatchQuery {
    private String Query;
    private String[] Excluded;

    public MatchQuery(String query, String[] excluded) {
        this.Query = query;
        this.Excluded = excluded;
    }

    public String getQuery(){
        return this.Query;
    }

    public boolean useMatch(){
        return !StringExtensions.isNullOrEmpty(this.getQuery());
    }

    public String[] getExcluded(){ return this.Excluded; }

    boolean hasExcluded(){ return Excluded != null && Excluded.length > 0; }
}
