/*
 * Mutable holder for one download's values. Fields are set through plain getters and setters with
 * no validation, and only hasNotification derives anything from them.
 */
package com.evderio.ebookreader.clouds.models;

import com.evderio.ebookreader.db.models.DownloadingState;

import java.util.Date;

@SuppressWarnings("unused")
public class DownloadModel
{
    /**
     * Stays -1 until setId assigns a value.
     */
    private long id = -1;
    /**
     * -1 is the "no notification" marker that hasNotification tests. Any other value, including 0,
     * counts as having one.
     */
    private int notificationId = -1;
    private long cloudUserId;
    private String fsProviderIdentifier;
    private String fsNode;
    private DownloadingState state;
    private long errorId;
    /**
     * Epoch milliseconds taken when the object is constructed. setAddedAt can overwrite it, for
     * example with a stored value.
     */
    private long addedAt = new Date().getTime();

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getNotificationId()
    {
        return notificationId;
    }

    public void setNotificationId(int notificationId)
    {
        this.notificationId = notificationId;
    }

    public long getCloudUserId()
    {
        return cloudUserId;
    }

    public void setCloudUserId(long cloudUserId)
    {
        this.cloudUserId = cloudUserId;
    }

    public String getFsProviderIdentifier()
    {
        return fsProviderIdentifier;
    }

    public void setFsProviderIdentifier(String fsProviderIdentifier)
    {
        this.fsProviderIdentifier = fsProviderIdentifier;
    }

    public String getFsNode()
    {
        return fsNode;
    }

    public void setFsNode(String fsNode)
    {
        this.fsNode = fsNode;
    }

    public DownloadingState getState()
    {
        return state;
    }

    public void setState(DownloadingState state)
    {
        this.state = state;
    }

    public long getErrorId()
    {
        return errorId;
    }

    public void setErrorId(long errorId)
    {
        this.errorId = errorId;
    }

    public long getAddedAt()
    {
        return addedAt;
    }

    public void setAddedAt(long addedAt)
    {
        this.addedAt = addedAt;
    }

    /**
     * True for every id except -1. For example, setNotificationId(0) makes this return true.
     */
    public boolean hasNotification()
    {
        return notificationId != -1;
    }
}
