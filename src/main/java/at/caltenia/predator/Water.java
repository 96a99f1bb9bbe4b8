package at.caltenia.predator;

/**
 * Water type looked up by database id when a saved record is read back.
 */
public class Water extends PData{

    public Water(Integer dbid, String name, String status)
    {
        super(dbid, name, status);
    }

}
