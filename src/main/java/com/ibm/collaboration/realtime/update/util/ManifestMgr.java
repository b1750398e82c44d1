/*
 * Repairs an install manifest in place. checkProvisioningManifest skips a null or missing file,
 * parses the file as UTF-8 with ManifestParser and calls fixupManifest only if the parser reports
 * that a fixup is needed. fixupManifest copies the file line by line into install.xml.temp beside
 * it, renaming the old domain object name on lines that carry it. It then swaps the copy in
 * through an install.xml.bak backup.
 */
package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.update.provisioning.ProvisioningManifestUpdateJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Checks an install manifest (install.xml) and, when needed, rewrites it so that
 * the domain object "com.ibm.collaboration.realtime.installmanifest" is renamed
 * to "com.ibm.rcp.installmanifest".
 */
public class ManifestMgr
{
    static final String DO_CORRECT = "com.ibm.rcp.installmanifest";
    static final String DO_INCORRECT = "com.ibm.collaboration.realtime.installmanifest";
    /**
     * Written after every copied line, so each line of the rewritten manifest, including the last,
     * ends with the platform's separator whatever the original used.
     */
    private static String lineSeparator = System.getProperty("line.separator");
	
	/** Class logger */
	private static final Logger logger = Logger.getLogger(ProvisioningManifestUpdateJob.class.getName());
	
	public void checkProvisioningManifest(File installManifest)
	throws IOException
	{
		if(null == installManifest)
		{
			if(logger.isLoggable(Level.FINER))
				logger.finer("Install manifest is null. No action taken");
			return;
		}
		
		if(!installManifest.exists())
		{
			if(logger.isLoggable(Level.FINER))
				logger.finer("No action taken - could not locate install manifest: " + installManifest.getAbsolutePath());
			return;
		}
		
		InputSource is = getInputSource(installManifest);
		ManifestParser parser = new ManifestParser();
		parser.parse(is);
		
		if(parser.needsFixup())
		{
			if(logger.isLoggable(Level.FINER))
				logger.finer("Manifest [" + installManifest + "] needs fixup.");
			
			fixupManifest(installManifest);
			
			if(logger.isLoggable(Level.FINER))
				logger.finer("Completed manifest fix up.");
		}
		else if(logger.isLoggable(Level.FINER))
			logger.finer("Manifest " + installManifest + " does not need fixup. No action taken.");
            
	}
	
    /**
     * Only lines containing this exact attribute text, double quotes included, are rewritten; the
     * old name appearing anywhere else is left as is.
     */
    static final String NAME_PATTERN = "name=\"com.ibm.collaboration.realtime.installmanifest\"";
    
	private void fixupManifest(File installManifest) throws IOException
	{
		File parent = installManifest.getParentFile();
		
		// The copy sits in the manifest's own directory so the later renames stay within one
		// directory; a leftover copy from an earlier run is deleted first.
		File tempFile = new File(parent, "install.xml.temp");
		if (tempFile.exists())
			tempFile.delete();
		
		BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(installManifest), "UTF8"));
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF8"));
		
		String line = null;
		while ((line = input.readLine()) != null)
		{
			String str = line;
			
			if (line.indexOf(NAME_PATTERN) > -1)
	        {
				// replaceAll treats the old name as a regular expression, so each dot matches any
				// character. Every occurrence on the line is replaced, not just the one inside the
				// name attribute.
				str = line.replaceAll(DO_INCORRECT, DO_CORRECT);
				
				if(logger.isLoggable(Level.FINER))
					logger.finer("Correcting domain object name");
	        }

			output.write(str);
			output.write(lineSeparator);
		}	
		// The writer is closed first so the buffered text is flushed to the temp file before that
		// file takes the manifest's name.
		output.close();
		input.close();
		
		// delete current & copy new
		File newFile = new File(parent, "install.xml.bak");
		// The original is moved aside to install.xml.bak, the temp file takes its name, and then
		// the backup is deleted, or put back if the temp file could not take its name.
		boolean moved = installManifest.renameTo(newFile);
		if (tempFile.renameTo(installManifest))
			newFile.delete();
		else if (moved)
			newFile.renameTo(installManifest);
	}
	
	private InputSource getInputSource(File installManifest)
	throws IOException
	{
		FileInputStream fileIn = new FileInputStream(installManifest);
		InputStreamReader inReader = new InputStreamReader(fileIn, "UTF8");
		return new InputSource(inReader);
	}
}
