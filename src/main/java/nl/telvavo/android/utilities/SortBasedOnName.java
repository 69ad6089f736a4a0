/*
 * Comparator whose mode depends on which constructor filled a field: cities by city, stores by
 * name or by site id, and specifications by category id, all ignoring case. The passed entity only
 * picks the mode; its data is never read.
 */
package nl.telvavo.android.utilities;

import java.util.Comparator;

import nl.telvavo.android.entity.Cities;
import nl.telvavo.android.entity.Specification;
import nl.telvavo.android.entity.Stores;

public class SortBasedOnName implements Comparator {

    private Cities cities;
    private Stores stores;
    private String siteid = "";
    private Specification specification;

    public SortBasedOnName(Cities cities) {
        this.cities = cities;
    }

    public SortBasedOnName(Stores stores) {
        this.stores = stores;
    }

    public SortBasedOnName(Specification specification) {
        this.specification = specification;
    }

    public SortBasedOnName(Stores stores, String siteid) {
        this.stores = stores;
        this.siteid = siteid;
    }


    /**
     * If the chosen field was null, every pair compares equal and returns 0. Items of another type
     * throw ClassCastException on the casts.
     */
    @Override
    public int compare(Object item1, Object item2) {
        int result = 0;

        if (cities != null) {
            Cities c1 = (Cities) item1;
            Cities c2 = (Cities) item2;

            result = c1.getCity().compareToIgnoreCase(c2.getCity());
        } else if (stores != null) {
            Stores s1 = (Stores) item1;
            Stores s2 = (Stores) item2;


            // Any non-empty siteid switches to site id order; its value is never compared. A null
            // siteid throws here.
            if (siteid.equals("")) {
                result = s1.getName().compareToIgnoreCase(s2.getName());
            } else {
                result = s1.getSiteid().compareToIgnoreCase(s2.getSiteid());
            }
        } else if (specification != null) {
            Specification sf = (Specification) item1;
            Specification sf2 = (Specification) item2;

            result = sf.getCategoryid().compareToIgnoreCase(sf2.getCategoryid());
        }
        return result;
    }
}
