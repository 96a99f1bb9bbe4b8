/*
 * Predator lookup record; its id, name and status are handled by PData.
 */
package at.caltenia.predator;

public class Predator extends PData{
    public Predator(Integer dbid, String name, String status)
    {
        super(dbid, name, status);
    }
}
