/*
 * Holds display data for one job definition: id, name, state and type codes, description, icon
 * hint and optional encoded icon bytes.
 */
package com.telledex.android.mdm.rest.parsedobjs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class JobKioskItem implements Serializable{
    private String JobDefinitionId;
    private String JobName;
    private int State;
    private String Description;
    private String IconHint;
    private int JobType;
    /**
     * Stored as encoded bytes because Bitmap is not Serializable, which lets the item itself stay
     * serializable.
     */
    private byte[] icon;

    public String getJobDefinitionId() {
        return JobDefinitionId;
    }

    public void setJobDefinitionId(String jobDefinitionId) {
        JobDefinitionId = jobDefinitionId;
    }

    public String getJobName() {
        return JobName;
    }

    public void setJobName(String jobName) {
        JobName = jobName;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public String getIconHint() {
        return IconHint;
    }

    public void setIconHint(String iconHint) {
        IconHint = iconHint;
    }

    public int getJobType() {
        return JobType;
    }

    public void setJobType(int jobType) {
        JobType = jobType;
    }

    /**
     * Returns null when no bytes were set. BitmapFactory also returns null when the bytes are not
     * a decodable image. Each call decodes again and returns a new Bitmap.
     */
    public Bitmap getIcon() {
        if(icon == null)
            return null;
        else
            return BitmapFactory.decodeByteArray(icon, 0, icon.length);
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}
