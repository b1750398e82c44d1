/*
 * Callback for a chat room file upload: byte progress, an error message, or completion.
 */
package com.ibm.collaboration.realtime.persistentchat;

/**
 * Follows the upload of a file to a chat room.
 */
public interface FileUploadListener {

	public void bytesUploaded(int count);

	public void uploadError(String message);

	public void uploadComplete();
}
