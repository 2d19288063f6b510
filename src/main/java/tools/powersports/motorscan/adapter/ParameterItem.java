/*
 * Holds one displayable parameter: the owning system's name and id, its own id, label, unit and
 * format, plus mValue, which the constructor leaves null until a reading is stored.
 */
package tools.powersports.motorscan.adapter;

public class ParameterItem {
    public String mSystemName;
    public String mSystemId;
    public String mId;
    public String mText;
    public String mUnit;
    public String mFormat;
    public String mValue;

    public ParameterItem(String systemName, String systemId, String id, String text, String unit, String format) {
        mSystemName = systemName;
        mSystemId = systemId;
        mId = id;
        mText = text;
        mUnit = unit;
        mFormat = format;
    }
}
