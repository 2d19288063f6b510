/*
 * Holds the title and summary text for one settings row; an empty summary hides its line in the
 * settings list.
 */
package tools.powersports.motorscan.adapter;

public class SettingItem {
    public String Name;
    public String Summary;

    public SettingItem(String name, String summary) {
        Name = name;
        Summary = summary;
    }
}
