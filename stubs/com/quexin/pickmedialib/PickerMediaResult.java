// Stand-in for the media picker library's PickerMediaResult (com.quexin.pickmedialib, not
// served): whether the user confirmed a pick, the picked files, and the request code the
// picker was opened with.
package com.quexin.pickmedialib;

import java.util.ArrayList;

public class PickerMediaResult {
    private final boolean picked;
    private final ArrayList<MediaModel> resultData;
    private final int requestCode;

    PickerMediaResult(boolean picked, ArrayList<MediaModel> resultData, int requestCode) {
        this.picked = picked;
        this.resultData = resultData;
        this.requestCode = requestCode;
    }

    public boolean isPicked() {
        return picked;
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
