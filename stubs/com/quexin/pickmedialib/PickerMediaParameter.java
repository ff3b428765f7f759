// Stand-in for the media picker library's PickerMediaParameter (com.quexin.pickmedialib, not
// served): what the picker screen lists (audio or video), how many files may be ticked (one by
// default), which are ticked already, and the request code handed back with the result.
package com.quexin.pickmedialib;

import java.util.ArrayList;
import java.util.List;

public class PickerMediaParameter {
    boolean video = true;
    int max = 1;
    ArrayList<MediaModel> selected = new ArrayList<>();
    int requestCode;

    public PickerMediaParameter audio() {
        video = false;
        return this;
    }

    public PickerMediaParameter video() {
        video = true;
        return this;
    }

    public PickerMediaParameter max(int max) {
        this.max = Math.max(1, max);
        return this;
    }

    public PickerMediaParameter selectedData(List<MediaModel> list) {
        selected = list == null ? new ArrayList<>() : new ArrayList<>(list);
        return this;
    }

    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }
}
