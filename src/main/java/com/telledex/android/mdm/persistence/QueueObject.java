package com.telledex.android.mdm.persistence;

/**
 * marker interface for queued objects
 */
public interface QueueObject {
}
