/*
 * Holds the label of one functionality entry.
 */
package tools.powersports.motorscan.adapter;

public class FunctionalityItem
{
    public String mText;

    public FunctionalityItem(String text)
    {
        this.mText = text;
    }
}
