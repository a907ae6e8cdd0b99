/*
 * Adds to ISite whether the site is client side or server side, a name and an int type for each of
 * levels one to four, and a URL.
 */
package com.ixderio.db.sitecriteria;

public interface ISiteDetails extends ISite {

    public boolean isClientSide();
    public boolean isServerSide();

    public String fetchLevel1Name();
    public String fetchLevel2Name();
    public String fetchLevel3Name();
    public String fetchLevel4Name();

    public int fetchLevel1Type();
    public int fetchLevel2Type();
    public int fetchLevel3Type();
    public int fetchLevel4Type();

    public String fetchUrl();
}
