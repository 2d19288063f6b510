/*
 * Holds one fault code's id, description and state as text; because it is Serializable, it can
 * travel in an Intent or Bundle.
 */
package tools.powersports.motorscan.adapter;

import java.io.Serializable;

public class ErrorItem implements Serializable
{
    public String mId;
    public String mText;
    public String mState;

    public ErrorItem(String id, String text, String state)
    {
        this.mId = id;
        this.mText = text;
        this.mState = state;
    }


}
