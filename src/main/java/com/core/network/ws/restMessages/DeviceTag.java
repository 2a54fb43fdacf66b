/*
 * A device tag exchanged as JSON: uid, name, tag type and field, plus a local id that is not
 * exposed. Columns names a table and its columns for local storage. Equality and hashing depend on
 * uid alone, TagNameAlphaComparator orders tags by name ignoring case, and editable consults the
 * stored user rather than the tag.
 */
package com.core.network.ws.restMessages;

import android.content.Context;

import com.core.network.ws.messages.AbstractMessage;
import com.core.storage.shared.SharedPrefsStorage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class DeviceTag extends AbstractMessage {

    public static interface Columns {
        static final String TABLE = "device_tags";

        static final String FIELD_ID = "_id";
        static final String FIELD_TAG_UID = "tag_uid";
        static final String FIELD_TAG_NAME = "tag_name";
        static final String FIELD_TAG_TYPE = "tag_type";
        static final String FIELD_TAG_FIELD = "tag_field";
    }

    private static final String TYPE_USER = "user";
    private static final String TYPE_FILTER = "filter";

    @Expose
    @SerializedName("uid")
    private String uid;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("tag_type")
    private String tagType;

    @Expose
    @SerializedName("field")
    private String field;

    private Long id;

    public static class TagNameAlphaComparator implements Comparator<DeviceTag>{

        /**
         * Lower-cases both names before comparing, so "beta" sorts before "Gamma". Both names must
         * be non-null.
         */
        @Override
        public int compare(DeviceTag lhs, DeviceTag rhs) {
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The result does not depend on this tag. It is true only when a stored RESTShellUser exists
     * and getProAccount is Boolean true. The null check prevents unboxing a null Boolean.
     */
    public boolean editable(Context context) {
        SharedPrefsStorage sharedPrefsStorage = SharedPrefsStorage.getInstance(context);
        RESTShellUser restShellUser = sharedPrefsStorage.getRESTShellUser();

        return restShellUser != null
                && restShellUser.getProAccount() != null
                && restShellUser.getProAccount();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Name, type and field are ignored. When either uid is null, the result is false.
        if ((o instanceof DeviceTag)) {
            DeviceTag tag = ((DeviceTag) o);
            if (tag.getUid() != null && uid != null) {
                return tag.getUid().equals(uid);
            }
            return false;

        } else {
            // Any other object falls back to Object identity, which cannot match a DeviceTag.
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Kept in step with equals through uid. Without a uid, it falls back to the identity hash.
        return uid != null ? uid.hashCode() : super.hashCode();
    }
}
