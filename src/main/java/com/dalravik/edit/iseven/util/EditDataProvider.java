package com.dalravik.edit.iseven.util;

import com.dalravik.edit.iseven.entity.TransformTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed option lists for the editing screens.
 */
public final class EditDataProvider {
    private EditDataProvider() {
    }

    /**
     * The voice changer's eight voices, in the order of its buttons: the original voice (no
     * filter, cmd null), then seven each with the ffmpeg audio filter graph that makes it. Pitch
     * shifts first resample to 44100 Hz so the factors hold whatever rate the recording has.
     */
    public static List<TransformTypeModel> getTransformTypes() {
        List<TransformTypeModel> types = new ArrayList<>();
        types.add(new TransformTypeModel("原声"));
        types.add(voice("萝莉", "aresample=44100,asetrate=44100*1.45,aresample=44100,atempo=0.69"));
        types.add(voice("大叔", "aresample=44100,asetrate=44100*0.75,aresample=44100,atempo=1.33"));
        types.add(voice("机器人", "afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75"));
        types.add(voice("回声", "aecho=0.8:0.88:60:0.4"));
        types.add(voice("空灵", "aecho=0.8:0.9:1000|1800:0.3|0.25"));
        types.add(voice("惊悚", "aresample=44100,asetrate=44100*0.6,aresample=44100,atempo=1.67,aecho=0.8:0.88:40:0.5"));
        types.add(voice("颤音", "vibrato=f=7:d=0.6"));
        return types;
    }

    private static TransformTypeModel voice(String name, String filter) {
        TransformTypeModel model = new TransformTypeModel(name);
        model.setCmd(filter);
        return model;
    }
}
