/*
 * Activity lookup record; its id, name and status are handled by PData.
 */
package at.caltenia.predator;

public class PredatorActivity extends PData{
    public PredatorActivity(Integer dbid, String name, String status)
    {
        super(dbid, name, status);
    }
}
