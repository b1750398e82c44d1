package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.NetUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IFeature;

public class UpdateUtils {

    private final static String RCP_INSTALL_PROPERTIES = "rcpinstall.properties";//$NON-NLS-1$


    /**
     * Public and mutable; every line written by writeLine and updatePropertiesFile ends with this
     * value.
     */
    public static String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
    /**
     * Standard java logger.
     */
    private static final Logger logger = Logger.getLogger(UpdateUtils.class.getName());

    private static File rcpInstallPropsFile;
    private static File configuration;
    private static File workspace;

    public static String getFileUrlFromUpdateSiteUrl(String siteURL, String filename)
    {
        return NetUtils.getFileUrlFromUpdateSiteUrl(siteURL, filename);
    }

    /**
     * @param url
     *            URL We wish to test for existence.
     * @param complete
     *            passed on to NetUtils.urlExists.
     * @return true if url exists.
     * 
     * @see NetUtils.urlExists
     */
    public static boolean urlExists(URL url, boolean complete) {
         return NetUtils.urlExists(url, complete);
    }

    /**
     * Simple utility function to create a URL. Null is returned if the creation fails.
     * 
     * @param urlStr
     * @return URL
     */
    public static URL getURL(String urlStr) {
        URL url = null;
        try {
            String urlStrDecoded = UpdateURLDecoder.decode(urlStr, "UTF-8");
            url = new URL(urlStrDecoded);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, new StringBuilder("Failed to get URL for value ").append(urlStr) //$NON-NLS-1$
                        .toString(), e);
            }
        }
        return url;
    }

    /**
     * Writes a line of a properties file to the writer. If the line holds a property that is also in fileProps, the
     * value differs and overwrite is true, the line is rewritten with the new value. Any property found in the line is
     * removed from fileProps, so afterwards fileProps only holds properties that were not yet in the file.
     * 
     * @param line
     * @param writer
     * @param fileProps
     * @param overwrite
     * @return true if the line was rewritten with a new value.
     */
    public static boolean writeLine(String line, Writer writer, Properties fileProps, boolean overwrite)
            throws IOException {
        boolean updatedLine = false;
        String outputLine = line;
        // Empty lines and lines starting with '#' are copied unchanged and never matched against
        // fileProps.
        if (line.length() > 0 && line.charAt(0) != '#') {
            // The key is the raw text before the first '=', not trimmed, so "a = 1" has key "a "
            // and will not match "a".
            String prop = getPropFromLine(line);
            if (prop != null) {
                // See if we have the property on the updateProps list

                String newPropVal = fileProps.getProperty(prop);
                if (newPropVal != null) {
                    if (!newPropVal.equals(getValFromLine(line)) && overwrite) {
                        outputLine = prop + "=" + newPropVal; //$NON-NLS-1$
                        updatedLine = true;
                    }
                    // Remove the property from list if it existed in the file
                    fileProps.remove(prop);
                }
            }
        }
        writer.write(outputLine);
        writer.write(lineSeparator);
        return updatedLine;
    }

    /**
     * Returns the property from the line of text
     * 
     * @param line
     * @return the property from the line of text, if no property is found null is returned.
     */
    public static String getPropFromLine(String line) {
        String prop = null;
        int index = line.indexOf('=');
        if (index > -1) {
            prop = line.substring(0, index);
        }
        return prop;
    }

    /**
     * Returns a value from the key value pair in format 'key=value'
     * 
     * @param line
     * @return the value from the line or null if the property cannot be found
     */
    public static String getValFromLine(String line) {
        String val = null;
        int index = line.indexOf('=');
        if (index > -1) {
            // Only the first '=' splits, so "a=b=c" gives the value "b=c".
            val = line.substring(index + 1);
        }
        return val;
    }

    /**
     * Locate the site(s) that should receive connect admin updates
     * 
     * @return the list of update site url strings.
     */
    public static List getAdminUpdateUrls() {
        return getUpdateUrls("ConnectUpdateUrl", "adminUpdatePolicyURL"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A non-empty policy for the default community wins; otherwise the plugin preference named
     * prefName is used.
     */
    public static List getUpdateUrls(String policyName, String prefName) {
        String updateList = null;
        Policy policy = null;
        if (CommunityUtil.getDefaultCommunity() != null && CommunityUtil.getDefaultCommunity().getId() != null) {
            policy = PolicyCache.getInstance().getPolicy(CommunityUtil.getDefaultCommunity().getId(), policyName);
        }
        if (policy != null) {
            updateList = (String) policy.getAttrValue();
        }
        boolean listFromPrefs = false;
        // See if we have a policy for this attribute, if not we get it from the preferences
        if (updateList == null || updateList.equals("")) { //$NON-NLS-1$
            updateList = UpdatePluginActivator.getDefault().getPluginPreferences().getString(prefName);
            listFromPrefs = true;
        }

        List list = new ArrayList();
        // Take the list of sites separated by a comma or semicolon and place them in a list
        if (updateList != null && updateList.length() > 0) {
            // Entries are not trimmed, so "a, b" yields " b"; trailing empty entries are dropped
            // by split, but "a;;b" keeps an empty one.
            String[] parts = updateList.split(",|;"); //$NON-NLS-1$
            String update = "        "; //$NON-NLS-1$
            if (logger.isLoggable(Level.FINER)) {
                if (listFromPrefs) {
                    // Only commas are turned into line breaks for the log; semicolon-separated
                    // lists log on one line.
                    update = update + updateList.replaceAll(",", "\n        "); //$NON-NLS-1$ //$NON-NLS-2$
                    logger.finer(LogMessages.bind(LogMessages.updateSitesPrefList, update));
                } else {
                    update = update + updateList.replaceAll(",", "\n        "); //$NON-NLS-1$ //$NON-NLS-2$
                    logger.finer(LogMessages.bind(LogMessages.updateSitesPolicyList, update));
                }
            }

            for (int i = 0; i < parts.length; i++) {
                list.add(parts[i]);
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Returns an instance of IFeature using the provided feature id and version
     * 
     * @param id
     * @param version
     * @return IFeature
     */
    public static IFeature getFeature(String id, String version) {
        // Builds a bare feature holding only id and version; nothing is looked up on any site.
        Feature feature = new Feature();
        feature.setFeatureIdentifier(id);
        feature.setFeatureVersion(version);
        return feature;
    }

    /**
     * Rewrites propsFile line by line, keeping comments and order, and appends the keys never
     * found; updateProps is emptied of every key already in the file. A missing file is left
     * missing.
     */
    public static void updatePropertiesFile(File propsFile, Properties updateProps, boolean overwrite) throws IOException {
        if (!propsFile.exists()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(new StringBuilder("Properties file does not exist! ") //$NON-NLS-1$
                        .append(propsFile.getAbsolutePath()).toString());
            }
            return;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuilder("Updating ").append(propsFile).toString()); //$NON-NLS-1$
        }
        File parent = propsFile.getParentFile();
        File newInstallPropsFile = new File(parent, new StringBuilder(propsFile.getName()).append(".temp") //$NON-NLS-1$
                .toString());
        // A stale temp file from an earlier run is removed so FileWriter starts empty.
        if (newInstallPropsFile.exists()) {
            newInstallPropsFile.delete();
        }

        BufferedReader rcpInstallPropsReader = new BufferedReader(new FileReader(propsFile));
        BufferedWriter newInstallPropsWriter = new BufferedWriter(new FileWriter(newInstallPropsFile));
        String rcpInstallProp = null;
        while ((rcpInstallProp = rcpInstallPropsReader.readLine()) != null) {
            UpdateUtils.writeLine(rcpInstallProp, newInstallPropsWriter, updateProps, overwrite);
        }
        // There are properties that were not in the file, we write them out here
        for (Iterator iter = updateProps.keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            String val = updateProps.getProperty(key);
            newInstallPropsWriter.write(new StringBuilder(key).append("=").append(val).toString()); //$NON-NLS-1$
            newInstallPropsWriter.write(lineSeparator);
        }

        // The writer must be flushed and closed before the copy, or the copy could miss buffered
        // lines.
        newInstallPropsWriter.flush();
        newInstallPropsWriter.close();
        rcpInstallPropsReader.close();

        FileUtils.copy(newInstallPropsFile, propsFile);
        newInstallPropsFile.delete();
    }

    public static String getPreference(String qualifier, String key) {
        // Returns "" rather than null when the key has no value in any scope.
        return (Platform.getPreferencesService().getString(qualifier, key, "", null)); //$NON-NLS-1$
    }

    public static void unzip(File zipFile, File destDir) throws IOException {
        ZipFile zipfile = new ZipFile(zipFile);
        try {
            // The trailing separator keeps a sibling such as "dest2" from passing the prefix test
            // against "dest".
            String destPath = destDir.getCanonicalPath() + File.separator;
            Enumeration e = zipfile.entries();

            while (e.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                // Skip entries that would end up outside of the destination directory
                File target = new File(destDir, zipEntry.getName().replace('\\', '/'));
                // Canonical paths resolve "..", so an entry like "../x" lands outside destDir and
                // is skipped rather than written.
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                unzip(zipEntry, zipfile, destDir);
            }
        } finally {
            zipfile.close();
        }
    }

    /**
     * Names without a slash are written straight into destDir; any other name is handed to
     * processSubDir.
     */
    private static void unzip(ZipEntry zipEntry, ZipFile zipfile, File destDir) throws IOException {
        String unixCompatName = zipEntry.getName().replace('\\', '/');
        if (unixCompatName.indexOf('/') > -1) {
            processSubDir(zipEntry, zipfile, destDir);
        } else {
            BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(zipEntry));
            File desPath = new File(destDir, zipEntry.getName());
            if (!desPath.exists()) {
                desPath.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(desPath));
            FileUtils.copy(bis, bos);
            bis.close();
            bos.close();
        }

    }

    private static void processSubDir(ZipEntry zipEntry, ZipFile zipfile, File destDir) throws IOException {
        String unixCompatName = zipEntry.getName().replace('\\', '/');
        File currBase = destDir;
        File currBase2 = null;
        // Creates each directory level in turn; a directory-only entry such as "a/b/" leaves an
        // empty name and writes no file.
        while (unixCompatName.indexOf('/') > -1) {
            int firstDir = unixCompatName.indexOf('/');
            String part = unixCompatName.substring(0, firstDir);
            currBase2 = new File(currBase, part);
            if (!currBase2.exists()) {
                currBase2.mkdir();
            }
            currBase = currBase2;
            unixCompatName = unixCompatName.substring(firstDir + 1);

        }

        // get the actual file
        if (unixCompatName != null && !"".equals(unixCompatName)) { //$NON-NLS-1$
            BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(zipEntry));
            // currBase2 is always set here, because this method runs only for names containing a
            // slash.
            File desPath = new File(currBase2, unixCompatName);
            if (!desPath.exists()) {
                desPath.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(desPath));
            FileUtils.copy(bis, bos);
            bis.close();
            bos.close();
        }

    }

    /**
     * Generates the md5 checksum of a file as a lowercase hex string.
     * 
     * @param filename
     * @return
     * @throws Exception
     */
    public static String generateCheckSum(File filename) throws Exception {
        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(filename));
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
        int numRead;
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();

        byte[] b = complete.digest();
        StringBuffer result = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero, e.g. byte
            // 0x0a gives 10+256=266, "10a", then "0a"; the 16-byte MD5 digest always yields 32
            // characters.
            result.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Returns true if we are able to write to the RCP directory, false otherwise.
     * 
     * @return true if we are able to write to the RCP directory, false otherwise.
     */
    public synchronized static boolean canWriteToRcpDir() {
        boolean canWrite = false;
        try {
            File rcpDir = OSUtils.getRcpDir();
            // The name is the current time in milliseconds; if that file already exists
            // createNewFile returns false and the result is false.
            File writeTest = new File(rcpDir, new StringBuilder(String.valueOf(System.currentTimeMillis())).append(".txt") //$NON-NLS-1$
                    .toString());
            if (writeTest.createNewFile()) {
                writeTest.delete();
                canWrite = true;
            }
        } catch (Throwable t) {
            // Any error and we cannot write to the directory
        }
        return canWrite;
    }

  

    /**
     * These paths are cached on first use and not synchronized; later changes to the instance
     * location are not seen.
     */
    public final static File getRcpInstallPropsFile() {
        if (rcpInstallPropsFile == null) {
            rcpInstallPropsFile = new File(getPlatformConfiguration(), RCP_INSTALL_PROPERTIES);
        }
        return rcpInstallPropsFile;
    }

    private static File getPlatformConfiguration() {
        if (configuration == null) {
            // Determine ${Connect_Workspace}/.config location.
            configuration = new File(getPlatformWorkspace(), ".config"); //$NON-NLS-1$
        }
        return configuration;
    }

    private static File getPlatformWorkspace() {
        if (workspace == null) {
            // Determine ${Connect_Workspace} location.
            final String workspacePath = Platform.getInstanceLocation().getURL().getPath();
            workspace = new File(workspacePath);
        }
        return workspace;
    }

    /**
     * Throws FileNotFoundException when the file does not exist, rather than returning empty
     * properties.
     */
    public static Properties getRcpInstallProps() throws IOException {
        Properties rcpInstallProps = new Properties();
        File propsFile = getRcpInstallPropsFile();
        FileInputStream fis = new FileInputStream(propsFile);
        rcpInstallProps.load(fis);
        if (fis != null) {
            fis.close();
        }
        return rcpInstallProps;

    }

    /**
     * store() rewrites the whole file, dropping comments and line order; updatePropertiesFile
     * keeps them.
     */
    public static void saveRcpInstallProps(Properties rcpInstallProps) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(getRcpInstallPropsFile()));
        rcpInstallProps.store(bos, null);
        bos.close();
    }
}
