/*
 * Holds a presentation attachment's pages and thumbnail state on the client, passes page requests
 * and preloading to the attachment controller, and keeps presentability tied to the page count.
 * Thumbnails arrive from the server as one zip. fetchThumbnailsFromServer posts a command whose
 * process runs downloadThumbnails. That method builds the zip URL, fetches the zip through
 * ZipFileResponse, unpacks it beside the zip and posts a THUMBNAIL_AVAILABLE notification. The
 * download and unpack methods are synchronized on this instance. Export instead registers a
 * Download with the session's content controller and passes it the destination.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.appkit.image.SlidesCacheImage;
import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.documents.AttachmentController;
import com.ibm.rtc.meetings.documents.ContentUrl;
import com.ibm.rtc.meetings.documents.Download;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.util.AbstractCommand;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Client-side Slides content class. For both local and remote.
 */
public class SlidesContent extends AttachmentContent implements Slides {
	/**
	 * Owns all page state; every page query and activation in this class delegates to it.
	 */
	private PageContainer pageContainer = new PageContainer();
	private File localPageImagePath = null;
	private boolean locallyConverted = false;
	private boolean thumbnailsAvailable = false;
	private boolean thumbnailsDownloaded = false;
	private boolean conversionCancelled = false;
	private Logger logger = Logger.getLogger(SlidesContent.class.getName());
	/**
	 * Buffer size in bytes for both the HTTP copy loop and the zip extraction loop.
	 */
	private static final int ZIP_BUFFER_SIZE = 16384;
	
	public void init(String id, String uriStr, String fileName, AttachmentController attachmentController) 
	{
		super.init(id, uriStr, fileName, attachmentController);
		setType("Slides");
		// New slides content starts as not presentable; addPage turns presentability on once a
		// page exists.
		setPresentable(false);
	}

	public void loadAllPages()
	{
		getAttachmentController().preloadAllImages(this);
	}
	
	public void removeRequest() 
	{
		super.removeRequest();
	}
	
	public void requestPageChange(int pageNumber)
	{
		getAttachmentController().requestPageChange(this, pageNumber);
	}
	
	/**
	 * Determine if thumbnails are downloaded for this SlideContent
	 * @return boolean true if thumbnails are downloaded
	 */
	public boolean areThumbnailsDownloaded(){
		return thumbnailsDownloaded;
	}
	
	public void setActive(boolean active)
	{	
		super.setActive(active);
		getPageContainer().setActive(active);
		// Images are preloaded on activation only when a page is already active, that is, when its
		// number is above zero.
		if (isActive() && getPageContainer().getActivePageNumber() > 0 ) {
			getAttachmentController().preloadImages(this);
		}
	}
	
	public void export(File destination, Object options)
	{
		// The current time in milliseconds serves as the download's identifier string.
		Download download = new Download(String.valueOf(System.currentTimeMillis()), this, getAttachmentController().getSession());
		// The download is registered with the content controller before its export starts.
		getAttachmentController().getSession().getContentController().addContent(download);
		download.export(destination, getUrl());
	}
	
	public void dispose()
	{
		super.dispose();
		// The active page is cleared before the container itself is disposed.
		getPageContainer().setActivePage(null);
		getPageContainer().dispose();
	}
	
	public void shutdown() {
		dispose();
	}
	
	public void addPage(Page page)
	{
		getPageContainer().addPage(page);
		// Checked again after each add, so the content becomes presentable as soon as the
		// container reports at least one page.
		if (getPageCount() > 0) {
			setPresentable(true);
		} else {
			setPresentable(false);
		}
	}
	
	public int getPageCount()
	{
		return getPageContainer().getPageCount();
	}
		
	public CacheImage getActivePageImage()
	{
		CacheImage image = null;
		// Inactive content reports no image, even when the container has an active page.
		if (isActive()) {
			image = getPageContainer().getActivePageImage();
		}
		return image;
	}
	
	public void activateRequest() 
	{
		super.activateRequest();
	}
		
	public int getActivePageNumber() 
	{		
		return getPageContainer().getActivePageNumber();
	}
	
	/**
	 * Returns the requested Page object based on the pageNumber
	 * @param pageNumber
	 * @return Page object
	 */
	public Page getPage(int pageNumber)
	{
		return getPageContainer().getPage(pageNumber);
	}
	
	/**
	 * Returns a list of all of the Pages being managed 
	 * @return List of Pages
	 */
	public List getPageList()
	{
		return getPageContainer().getPageList();
	}
	
	public void setActivePage(int pageNumber)
	{
		getPageContainer().setActivePage(pageNumber);
	}
	
	public Page getActivePage()
	{
		return getPageContainer().getActivePage();
	}
	
	/**
	 * Returns the PageContainer object
	 * @return PageContainer object
	 */
	public PageContainer getPageContainer()
	{
		return pageContainer;
	}
	
	/**
	 * Return the path to the local images folder
	 * @return File object to images in local file-system
	 */
	public File getLocalPageImagePath()
	{
		return localPageImagePath;
	}
		
	/**
	 * Set the local image folder
	 * @param localPath File object to local images
	 */
	public void setLocalPageImagePath(File localPath)
	{
		localPageImagePath = localPath;
	}
	
	/**
	 * Set local conversion status 
	 * @param status true if the content was converted locally
	 */
	public void setLocallyConverted(boolean status)
	{
		this.locallyConverted = status;
	}
	
	/**
	 * Returns local conversion status
	 * @return true if the content was converted locally
	 */
	public boolean isLocallyConverted()
	{
		return locallyConverted;
	}
	
	/**
	 * Set the availability of thumbnails
	 * @param isAvailable true if thumbnails are available
	 */
	public void setThumbnailsAvailable(boolean isAvailable)
	{
		this.thumbnailsAvailable = isAvailable;
	}
	
	/**
	 * Return whether thumbnails are available
	 */
	public boolean isThumbnailsAvailable()
	{
		return thumbnailsAvailable;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.meetings.documents.slides.Slides#setConversionCancelled(boolean)
	 */
	public void setConversionCancelled(boolean cancelled)
	{
		this.conversionCancelled = cancelled;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.meetings.documents.slides.Slides#isConversionCancelled()
	 */
	public boolean isConversionCancelled()
	{
		return conversionCancelled;
	}
	
	
	public Map<String,String> getDetailsInformation()
	{
		Map<String, String> infoMap = super.getDetailsInformation();
		// Adds a conversion entry, local or server, and the page count to the map the superclass
		// built.
		if (isLocallyConverted()) 
			infoMap.put(Messages.content_conversion_label, Messages.content_converted_locally_label);
		else
			infoMap.put(Messages.content_conversion_label, Messages.content_converted_server_label);
		
		infoMap.put(Messages.content_page_count_label, String.valueOf(getPageCount()));
		
		
		return infoMap;
	}
	
	
	public Object getThumbnailImage()
	{
		CacheImage image = null;
		// The image of page number 1 serves as the thumbnail; with no pages the result is null.
		if (getPageCount() > 0) {
			Page page = getPage(1);
				image = page.getPageImage();
		}
		
		return image;
	}
	
	
	public synchronized void fetchThumbnailsFromServer()
	{
		// Once thumbnails are marked downloaded, later calls post nothing.
		if(!areThumbnailsDownloaded()){
			//Always download the thumbnails from server. Except if they are present in folder
			getAttachmentController().getCommandDispatcher().postCommand(new DownloadThumbnailsCommand());
		}
	}
	
	
	private synchronized void downloadThumbnails()
	{
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesCacheImage.class.getName(), "handleLocalThumbnailCreate");
		}
				
		// Get the zip File
		File file = ThumbnailUtil.getThumbzipFile(this);
		// Get the URL for the ZIP.
		URL locationUrl = getThumbnailZipUrl();
				
		// When the zip file already exists, both download and extraction are skipped and
		// thumbnailsDownloaded is left unchanged.
		if(!file.exists()){
			// Download the zip file.
			if(logger.isLoggable(Level.FINE)){
				logger.fine("Downloading thumbnails from the server for file -- "+ getFileName());
			}
			downloadThumbzipFile(locationUrl, file);
					
			//If the ZIP Download was succesfull then extract the files to the local directory
			if(file.exists() && file.length()>0){
				if(logger.isLoggable(Level.FINE)){
					logger.fine("Extracting thumbnails for file -- "+ getFileName());
				}
				// The flag is set before extraction, so it stays true even if unpacking then
				// fails.
				thumbnailsDownloaded = true;
				extractThumbnailFilesFromThumbzip(file);
				// Notify listeners that the thumbnails are available
				getAttachmentController().getSession().getNotificationCenter().notify(this, "THUMBNAIL_AVAILABLE", this);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesContent.class.getName(), "downloadThumbnails");

		}
				
				
	}
	
	private URL getThumbnailZipUrl()
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesCacheImage.class.getName(), "getThumbnailZipUrl");
		}
				
		URL url = null;
		// Without available thumbnails the URL stays null, and downloadThumbzipFile then returns
		// without a request.
		if (isThumbnailsAvailable()) {
			try {
				// Built from the session's content URL base, the content id and a fixed thumbnail
				// path; if building fails, the exception is logged and null is returned.
				url = new URL(
						ContentUrl.getUrlBase(getAttachmentController().getSession()) + 
						"/" + getId() +
						"/thumbnail/thumbnails.zip");
												
			} catch (Exception ex) { 			
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Exception Creating Thumbnail Zip URL", ex);
				}
			}
		}
	
						
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesCacheImage.class.getName(), "getThumbnailZipUrl", url);
		}
					
		return url;
	
	}
			
	
	private synchronized void downloadThumbzipFile(URL url, File destinationFile)
	{
		if (url == null) {
			return;
		}
		GetMethod get = new GetMethod(url.toExternalForm());
		ZipFileResponse response = new ZipFileResponse(destinationFile);
		// The HTTP client manager runs the GET with this response handler, whose processResponse
		// writes the destination file.
		getAttachmentController().getSession().getHttpClientManager().execMethod(get, response);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Downloaded thumbnail zips from the server. Status code is -- " + get.getStatusCode());
		}
	}
	

	private synchronized void extractThumbnailFilesFromThumbzip(File zipFileFile)
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesCacheImage.class.getName(), "extractThumbnailFilesFromThumbzip");
		}
				
		try {
					
			ZipFile zipFile = new ZipFile(zipFileFile);
			// The canonical folder path ends with a separator, so a sibling folder whose name only
			// begins with the same text fails the prefix check.
			String parentPath = new File(zipFileFile.getParent()).getCanonicalPath() + File.separator;
			for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry)e.nextElement();
				// Entry names are resolved against the zip's folder; an entry such as ../x.png
				// resolves outside it and is skipped below.
				File target = new File(zipFileFile.getParent(), entry.getName());
				// Skip entries that would be written outside the thumbnail folder
				if (!target.getCanonicalPath().startsWith(parentPath)) {
					continue;
				}
				int bytesRead = 0;
				byte[] buffer = new byte[ZIP_BUFFER_SIZE]; 
				InputStream inputStream = zipFile.getInputStream(entry);
				FileOutputStream outputStream = new FileOutputStream(target);
				// Copies the entry in chunks of up to ZIP_BUFFER_SIZE bytes until read returns no
				// more data.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				inputStream.close();
				outputStream.close();
			}
			zipFile.close();
				
		} catch (Exception ex) {
			// Any exception stops extraction of the remaining entries and is only logged.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception unzipping file from zip", ex);
			}
		}
			
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesCacheImage.class.getName(), "extractThumbnailFilesFromThumbzip");
		}
			
	}
	
		
	/**
	 * Posted by fetchThumbnailsFromServer; when the dispatcher calls process, it runs
	 * downloadThumbnails.
	 */
	private class DownloadThumbnailsCommand extends AbstractCommand
	{
		public void process()
		{
			downloadThumbnails();			
		}
	}
	
	/**
	 * Local Zip Class for Processing the zip response.
	 */
	private class ZipFileResponse implements ResponseHandler 
	{
		/**
		 * The file the zip body is written to; it is deleted when the body is shorter than
		 * announced or an I/O error occurs.
		 */
		private File destinationFile = null;
		public ZipFileResponse(File destinationFile) 
		{
			this.destinationFile = destinationFile;
		}
		
		public File getZipFile() 
		{
			return destinationFile;
		}
	
		public void processResponse(int statusCode, HttpMethod method) 
		{		
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(ZipFileResponse.class.getName(), "processResponse");
			}
			
			// Only status 200 writes a file; any other status is logged and leaves the destination
			// untouched.
			if (statusCode == HttpStatus.SC_OK) {

				if (logger.isLoggable(Level.FINE)) {
					logger.fine("ZipFileResponse Status Code is 200, Downloading");
				}
			
				try {
					Header contentLengthHeader = method.getResponseHeader("Content-Length");				
					// A missing Content-Length header gives -1, so nothing is written and only a
					// log line records it.
					long contentLength = contentLengthHeader != null ? Long.parseLong(contentLengthHeader.getValue().trim()) : -1;
					if (contentLength >= 0) {
						InputStream in = method.getResponseBodyAsStream();
						FileOutputStream zipFile = new FileOutputStream(destinationFile); 
						byte[] buffer = new byte[ZIP_BUFFER_SIZE];
						long remaining = contentLength;
						int bytesRead = 0;
						try {
							// Reads at most the announced length. For Content-Length 40000 and a
							// 16384-byte buffer, reads of 16384, 16384 and 7232 bytes bring
							// remaining to 0 and end the loop.
							while (remaining > 0 && (bytesRead = in.read(buffer, 0, (int)Math.min(buffer.length, remaining))) > 0) {
								zipFile.write(buffer, 0, bytesRead);
								remaining -= bytesRead;
							}
						} finally {
							// Both streams are closed whether or not the copy fails.
							in.close();
							zipFile.close();
						}
						// If the body ends early, for example after 30000 of 40000 bytes,
						// remaining is 10000, so the partial file is deleted and the EOFException
						// goes to the catch below.
						if (remaining > 0) {
							destinationFile.delete();
							throw new EOFException();
						}
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("ContentLengthHeader was null, invalid response");
						}
					}
				} catch (IOException ioe) {
					// Removes any partly written file, so downloadThumbnails finds no file and
					// skips extraction.
					destinationFile.delete();
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "IOException downloading Zip File", ioe);
					}
				}			
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Non-200 Status Downloading File, Status Code:" + statusCode);
				}
			}
			
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(ZipFileResponse.class.getName(), "processResponse");
			}
		}
	}

	
}
