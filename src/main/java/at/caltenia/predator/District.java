/*
 * District lookup record; its id, name and status are handled by PData.
 */
package at.caltenia.predator;

public class District extends PData{

    public District(Integer dbid, String name, String status)
    {
        super(dbid, name, status);
    }

}
