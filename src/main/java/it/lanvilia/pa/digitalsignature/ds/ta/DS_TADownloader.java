package it.lanvilia.pa.digitalsignature.ds.ta;

import it.lanvilia.pa.digitalsignature.ds.CRL.DS_CRLException;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class acts as a (crl or tal) downloader that can be used to download the Trusted List and place it in the file system
 */
public class DS_TADownloader {
	/**
	 * Utility class
	 */
	private DS_TADownloader() {}

	/**
	 * Downloads the TAL list from a specific URI set in configuration and places it in the file system (application dir)
	 * @throws Exception
	 */
	public static void downloadTAL() throws Exception {
		FileOutputStream fos = null;
		try {
			String civiliaPath = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH);
			String fileName = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_FILE);
			String path = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH);
			File folder = new File(civiliaPath + File.separator + path);
			if(!folder.exists() && !folder.mkdirs()){
				Utils.logMessage("Error creating dir : " + folder.getAbsolutePath(), DS_TADownloader.class.getName());
			}
			File file = null;
			if(isXml(fileName)){
				file = new File(civiliaPath + File.separator + path + File.separator + fileName);
			}else{
				file = new File(civiliaPath + File.separator + path + File.separator + fileName + ".p7m");
			}
			fos = new FileOutputStream(file);
			downloadTAL(fos);
		} catch(Exception e) {
			e.printStackTrace();
			Utils.logMessage(e.getMessage(), DS_TADownloader.class.getName());
			throw e;
		} finally {
			if(fos != null) fos.close();
		}
	}
	
	/**
	 * Returns true if the file is of XML type
	 * @param fileName
	 * @return true if the file is of XML type
	 */
	private static boolean isXml(String fileName) {
		if(fileName.indexOf(".xml") > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Downloads a TAL from a specific URI and writes it to the specified output stream
	 * @param os the stream to hold the downloaded TAL
	 * @throws Exception
	 */
	private static void downloadTAL(OutputStream os) throws Exception {
		String url = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_DOWNLOAD_URL); 
		URLConnection lURLConnection = null;
		InputStream is = null;
		try {
			URL httpUrl = new URL(url);
			lURLConnection = httpUrl.openConnection();
			lURLConnection.setDoInput(true);
			lURLConnection.setDoOutput(true);
			lURLConnection.setUseCaches(false);

			// Message header fields allowed when calling an URL
			// sending query data
			String contentType = "application/x-java-serialized-object";
			lURLConnection.setRequestProperty("Content-Type", contentType);

			// Sending the request to the HTTP server
			is = lURLConnection.getInputStream();
			byte[] data = new byte[1024];
			int len = 0;
			while ((len = is.read(data)) != -1)
				os.write(data, 0, len);

		} catch (Exception e) {
			e.printStackTrace();
			Utils.logMessage(e.getMessage(), DS_TADownloader.class.getName());
			throw new DS_CRLException("Unable to download the crl from URL [" + url + "]", e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e2) {}
		}

	}

}
