/*
 * Holds one immutable snapshot of the app's preferences and lets it be passed between components
 * as a Parcelable. getSettings reads every value from SharedPreferences, applies defaults and
 * scales some of them, then hands the results to the public constructor. writeToParcel and the
 * private Parcel constructor write and read the same fields in the same order with the same types.
 * A new field therefore has to be added in four places: the field list, both constructors,
 * getSettings and writeToParcel.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvania.peekpics.R;

public class MySettings implements Parcelable {
	public final String dbPath;
	public final String themeId;
	public final String noPhoto;
	public final String unknown;
	public final boolean incoming;
	public final boolean outgoing;
	public final boolean direction;
	public final boolean gui;
	public final boolean contact_id;
	public final boolean tray_icon;
	public final boolean auto_record;
	public final boolean ringtone;
	public final int duration;
	public final int delay;
	public final long current_playlist;
	public final float top;
	public final int  bgColor;
	public final int textColor;
	public final int long_names;

	public MySettings(String dbPath, String themeId, String noPhoto, String unknown, boolean incoming,
			boolean outgoing, boolean direction, boolean gui, boolean contact_id, boolean tray_icon,
			boolean auto_record, boolean ringtone, int duration, int delay, long current_playlist,
			float top, int bgColor, int textColor, int long_names) {
		this.dbPath = dbPath;
		this.themeId = themeId;
		this.noPhoto = noPhoto;
		this.unknown = unknown;
		this.incoming = incoming;
		this.outgoing = outgoing;
		this.direction = direction;
		this.gui = gui;
		this.contact_id = contact_id;
		this.tray_icon = tray_icon;
		this.auto_record = auto_record;
		this.ringtone = ringtone;
		this.duration = duration;
		this.delay = delay;
		this.current_playlist = current_playlist;
		this.top = top;
		this.bgColor = bgColor;
		this.textColor = textColor;
		this.long_names = long_names;
	}

	/**
	 * Unset strings default to null, except the theme, which falls back to the R.string.theme_id
	 * resource. duration and delay are stored as strings, parsed and then scaled: the default "3"
	 * gives a duration of 300, and the default "10" gives a delay of 10 * Constant.DELAY_STEP. A
	 * stored string that is not an integer makes Integer.parseInt throw NumberFormatException.
	 * current_playlist is -1 when unset.
	 */
	public static MySettings getSettings(Context context, SharedPreferences preferences) {
		return new MySettings(preferences.getString("db_path", null),
				preferences.getString("my_theme_id", context.getResources().getString(R.string.theme_id)),
				preferences.getString("default_no_photo", null),
				preferences.getString("default_unknown", null),
				preferences.getBoolean("incoming", false),
				preferences.getBoolean("outgoing", false),
				preferences.getBoolean("direction", false),
				preferences.getBoolean("gui", false),
				preferences.getBoolean("contact_id", false),
				preferences.getBoolean("tray_icon", false),
				preferences.getBoolean("auto_record", false),
				preferences.getBoolean("ringtone", false),
				Integer.parseInt(preferences.getString("duration", "3")) * 100,
				Integer.parseInt(preferences.getString("delay", "10")) * Constant.DELAY_STEP,
				preferences.getLong("current_playlist", -1),
				preferences.getFloat("id_topS", 16.0f),
				preferences.getInt("id_bg_color", Color.WHITE),
				preferences.getInt("id_text_color", Color.BLACK),
				Function.getValueFromSet(preferences, "long_names"));
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes four strings, then eight booleans as bytes (1 or 0), then two ints, a long, a float
	 * and three ints. The private Parcel constructor must read them back in exactly this order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dbPath);
		dest.writeString(themeId);
		dest.writeString(noPhoto);
		dest.writeString(unknown);
		dest.writeByte((byte) (incoming ? 1 : 0));
		dest.writeByte((byte) (outgoing ? 1 : 0));
		dest.writeByte((byte) (direction ? 1 : 0));
		dest.writeByte((byte) (gui ? 1 : 0));
		dest.writeByte((byte) (contact_id ? 1 : 0));
		dest.writeByte((byte) (tray_icon ? 1 : 0));
		dest.writeByte((byte) (auto_record ? 1 : 0));
		dest.writeByte((byte) (ringtone ? 1 : 0));
		dest.writeInt(duration);
		dest.writeInt(delay);
		dest.writeLong(current_playlist);
		dest.writeFloat(top);
		dest.writeInt(bgColor);
		dest.writeInt(textColor);
		dest.writeInt(long_names);
	}

	/**
	 * Android uses this to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<MySettings> CREATOR = new Parcelable.Creator<MySettings>() {
		public MySettings createFromParcel(Parcel in) {
			return new MySettings(in);
		}

		public MySettings[] newArray(int size) {
			return new MySettings[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them; any nonzero byte reads back as true.
	 */
	private MySettings(Parcel in) {
		dbPath = in.readString();
		themeId = in.readString();
		noPhoto = in.readString();
		unknown = in.readString();
		incoming = in.readByte() != 0 ? true : false;
		outgoing = in.readByte() != 0 ? true : false;
		direction = in.readByte() != 0 ? true : false;
		gui = in.readByte() != 0 ? true : false;
		contact_id = in.readByte() != 0 ? true : false;
		tray_icon = in.readByte() != 0 ? true : false;
		auto_record = in.readByte() != 0 ? true : false;
		ringtone = in.readByte() != 0 ? true : false;
		duration = in.readInt();
		delay = in.readInt();
		current_playlist = in.readLong();
		top = in.readFloat();
		bgColor = in.readInt();
		textColor = in.readInt();
		long_names = in.readInt();
	}
}
