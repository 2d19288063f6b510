/*
 * Collects the fault entries read for one system, together with its id and display name. addError
 * drops every entry for the system with id "HCMHAR", so that system's count stays 0. setErrorList
 * can replace the list or set it to null; the size and clear methods then treat null as empty.
 */
package tools.powersports.motorscan.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemItemFaults implements Serializable {
    private String mId;
    private String mText;
    private List<ErrorItem> mErrorList;

    public SystemItemFaults(String id, String text) {
        mId = id;
        mText = text;
        mErrorList = new ArrayList<>();
    }

    public void addError(ErrorItem item) {
        if (mErrorList != null && !mId.equals("HCMHAR")) {
            mErrorList.add(item);
        }
    }

    public int getErrorListSize() {
        return mErrorList != null ? mErrorList.size() : 0;
    }

    public void clearErrorList() {
        if (mErrorList != null) {
            mErrorList.clear();
        }
    }

    public List<ErrorItem> getErrorList() {
        return mErrorList;
    }

    public void setErrorList(List<ErrorItem> mErrorList) {
        this.mErrorList = mErrorList;
    }

    public String getText() {
        return mText == null ? "" : mText;
    }

    public String getId() {
        return mId == null ? "" : mId;
    }
}
