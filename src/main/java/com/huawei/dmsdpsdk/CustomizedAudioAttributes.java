/*
 * Carries the car's audio answer across processes as a Parcelable. An object holds one of two
 * forms: audio attributes with the stream type set to NO_STREAM_TYPE, or a stream type with null
 * attributes. writeToParcel writes the attributes, stream type, focus gain and map in that order,
 * and createFromParcel reads them back in the same order. Non-null attributes select the
 * attributes constructor, so a stream type read alongside them is replaced by -1.
 */
package com.huawei.dmsdpsdk;

import android.media.AudioAttributes;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The car's audio policy for a stream of the phone: audio attributes (API 27 and up) or a legacy
 * stream type, the focus gain and extra parameters.
 */
public class CustomizedAudioAttributes implements Parcelable {
    public static final Creator<CustomizedAudioAttributes> CREATOR = new Creator<CustomizedAudioAttributes>() {
        @Override
        public CustomizedAudioAttributes createFromParcel(Parcel in) {
            // Attributes written as null come back as null, which selects the stream-type form.
            AudioAttributes audioAttributes = in.readParcelable(AudioAttributes.class.getClassLoader());
            int streamType = in.readInt();
            int focusGain = in.readInt();
            // readMap fills the map it is given, so a fresh HashMap receives the entries.
            Map<String, String> parameters = new HashMap<>();
            in.readMap(parameters, String.class.getClassLoader());
            return audioAttributes != null
                    ? new CustomizedAudioAttributes(audioAttributes, focusGain, parameters)
                    : new CustomizedAudioAttributes(streamType, focusGain, parameters);
        }

        @Override
        public CustomizedAudioAttributes[] newArray(int size) {
            return new CustomizedAudioAttributes[size];
        }
    };

    /**
     * Stream type of the attributes form.
     */
    private static final int NO_STREAM_TYPE = -1;

    private final AudioAttributes mAudioAttributes;
    private final int mStreamType;
    private final int mFocusGain;
    private final Map<String, String> mParameters;

    public CustomizedAudioAttributes(AudioAttributes audioAttributes, int focusGain,
            Map<String, String> parameters) {
        mAudioAttributes = audioAttributes;
        mStreamType = NO_STREAM_TYPE;
        mFocusGain = focusGain;
        mParameters = parameters;
    }

    /**
     * Leaves the attributes null, which is how the parcel marks this form.
     */
    public CustomizedAudioAttributes(int streamType, int focusGain, Map<String, String> parameters) {
        mAudioAttributes = null;
        mStreamType = streamType;
        mFocusGain = focusGain;
        mParameters = parameters;
    }

    public AudioAttributes getAudioAttributes() {
        return mAudioAttributes;
    }

    public int getFocusGain() {
        return mFocusGain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAudioAttributes, flags);
        dest.writeInt(mStreamType);
        dest.writeInt(mFocusGain);
        dest.writeMap(mParameters);
    }

    @Override
    public String toString() {
        return "CustomizedAudioAttributes{audioAttributes=" + mAudioAttributes + ", streamType=" + mStreamType
                + ", focusGain=" + mFocusGain + ", parameters=" + mParameters + "}";
    }
}
