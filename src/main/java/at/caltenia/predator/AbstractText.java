/*
 * Wraps a string so the list adapter shows it with the longer text layout.
 */
package at.caltenia.predator;

public class AbstractText {

    private String text;

    public AbstractText(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return this.text;
    }

}
