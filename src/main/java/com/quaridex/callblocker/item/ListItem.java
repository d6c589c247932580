/*
 * Holds one entry of a call list as strings: name, normalized number, contact id, time and block
 * method. It is passed between components as a Parcelable and is sorted by name through two
 * case-insensitive comparators. Equality is loose: only name, number and contact id are compared,
 * and only where both sides have them, and list duplicate checks rely on this.
 */
package com.quaridex.callblocker.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ListItem implements Parcelable {
    private String textName = "";
    private final String textNumber;
    private final String contact_id;
    private final String timeInMillis;
    private final String blockMethod;

    /**
     * Orders by upper-cased name. A null item or null name compares as equal to anything, which
     * leaves that pair's order to the sort.
     */
    public static final Comparator<ListItem> comparatorAsc = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem listItem1, ListItem listItem2) {
            int result = 0;

            if (listItem1 != null && listItem2 != null
                    && listItem1.getTextName() != null && listItem2.getTextName() != null) {
                result = listItem1.getTextName().toUpperCase().compareTo(listItem2.getTextName().toUpperCase());
            }

            return result;
        }
    };

    /**
     * Same as comparatorAsc with the operands swapped.
     */
    public static final Comparator<ListItem> comparatorDesc = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem listItem1, ListItem listItem2) {
            int result = 0;

            if (listItem1 != null && listItem2 != null
                    && listItem1.getTextName() != null && listItem2.getTextName() != null) {
                result = listItem2.getTextName().toUpperCase().compareTo(listItem1.getTextName().toUpperCase());
            }

            return result;
        }
    };

    public ListItem(String textName, String textNumber, String contact_id, String timeInMillis, String blockMethod) {
        this.textName = textName;

        // Drops the first plus sign and then, if any digit is present, every character except
        // digits and dots, so "+1 (555) 123-4567" becomes "15551234567". A number with no digit,
        // such as "Unknown", is kept as given, and a null number throws NullPointerException.
        textNumber = textNumber.replaceFirst("\\+", "");
        if (textNumber.matches(".*\\d+.*")) {
            textNumber = textNumber.replaceAll("[^\\d.]", "");
        }
        this.textNumber = textNumber;

        this.contact_id = contact_id;
        this.timeInMillis = timeInMillis;
        this.blockMethod = blockMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(getTextName());
        dest.writeString(getTextNumber());
        dest.writeString(getContact_id());
        dest.writeString(getTimeInMillis());
        dest.writeString(getBlockMethod());
    }

    public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel in) {
            // The number passes through the constructor's normalization again, which leaves an
            // already normalized number unchanged.
            return new ListItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    public String getTextName() {
        return textName;
    }

    public String getTextNumber() {
        return textNumber;
    }

    public String getContact_id() {
        return contact_id;
    }

    public String getTimeInMillis() {
        return timeInMillis;
    }

    public String getBlockMethod() {
        return blockMethod;
    }

    @Override
    public String toString() {
        return "ListItem{" +
                "textName='" + textName + '\'' +
                ", textNumber='" + textNumber + '\'' +
                ", contact_id='" + contact_id + '\'' +
                ", timeInMillis='" + timeInMillis + '\'' +
                ", blockMethod='" + blockMethod + '\'' +
                '}';
    }

    /**
     * Time and block method are never compared. Two items named "Home" with number "5551234", one
     * of which has a null contact id, are equal.
     */
    @Override
    public boolean equals(Object object) {
        // Only a ListItem can be equal. A field is compared only when both sides have it, so
        // null fields match anything; hashCode therefore rests on the number alone.
        boolean result = object instanceof ListItem;

        if (object != null && object instanceof ListItem) {
            ListItem listItem = (ListItem) object;

            if (this.getTextName() != null && listItem.getTextName() != null) {
                result = this.getTextName().equals(listItem.getTextName());
            }

            if (this.getTextNumber() != null && listItem.getTextNumber() != null) {
                result = result && this.getTextNumber().equals(listItem.getTextNumber());
            }

            if (this.getContact_id() != null && listItem.getContact_id() != null) {
                result = result && this.getContact_id().equals(listItem.getContact_id());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // textNumber cannot be null here, because the constructor throws on a null number.
        return textNumber.hashCode();
    }
}
