/*
 * Turns the cursor's current row into a DeviceTag by reading the id, field, uid, name and type
 * columns by name, the reverse of DeviceTagDAO.persist.
 */
package com.core.storage.database;

import android.database.Cursor;

import com.core.network.ws.restMessages.DeviceTag;

public class  DeviceTagInflater extends EntityInflater<DeviceTag> implements DeviceTag.Columns {

    @Override
    public DeviceTag inflateEntityAtCurrentPosition(Cursor cursor) {
        DeviceTag deviceTag = new DeviceTag();


        deviceTag.setId(cursor.getLong(cursor.getColumnIndex(FIELD_ID)));
        deviceTag.setField(cursor.getString(cursor.getColumnIndex(FIELD_TAG_FIELD)));
        deviceTag.setUid(cursor.getString(cursor.getColumnIndex(FIELD_TAG_UID)));
        deviceTag.setName(cursor.getString(cursor.getColumnIndex(FIELD_TAG_NAME)));
        deviceTag.setTagType(cursor.getString(cursor.getColumnIndex(FIELD_TAG_TYPE)));

        return deviceTag;
    }

}
