/*
 * Holds one ECU parameter's id, label, value and owning system; the constructor does not set the
 * value, so it stays null until assigned.
 */
package tools.powersports.motorscan.adapter;

public class ECUInfoItem
{
    public String mId;
    public String mText;
    public String mValue;
    public String SystemName;
    public String SystemId;

    public ECUInfoItem(String id, String text, String systemName, String systemId)
    {
        SystemName = systemName;
        SystemId = systemId;
        this.mId = id;
        this.mText = text;
    }


}
