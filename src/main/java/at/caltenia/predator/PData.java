/*
 * Shared base for lookup records with a database id, display name and status code. A record counts
 * as active only when its status equals "A", so status and dbid must be non-null before use.
 */
package at.caltenia.predator;

abstract class PData {

    Integer dbid;
    String name;
    String status;

    public PData(Integer dbid, String name, String status)
    {
        this.dbid = dbid;
        this.name = name;
        this.status = status;
    }

    public boolean isActive()
    {
        return this.status.equals("A");
    }

    public String getName() {
        return name;
    }

    public String getDBIDString() {
        return dbid.toString();
    }
}
