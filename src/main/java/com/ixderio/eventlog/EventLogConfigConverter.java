/*
 * When the reader's version compares below 7.0000, replaces the first EventLogConfig in the list
 * with an EventLogSettings built from it. The level carries over. The split size comes from the
 * old file size in bytes, and the archive size is the split size times the backup count. The other
 * settings take fixed defaults. A bundled Log4j settings file, chosen by product type, is read
 * from the class path into the new settings when present. The list is changed in place and
 * returned.
 */
package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.IConfigConverter;
import com.ixderio.io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class EventLogConfigConverter implements IConfigConverter {

    public EventLogConfigConverter() {
    }

    public List<BaseData> convert(ConfigReader reader, List<BaseData> instances) throws APIException {
        // A null list, or one read at version 7.0000 or later, is returned unchanged.
        if (instances == null || reader.compareVersion("7.0000") >= 0) {
			return instances;
		}
        for (Iterator iter = instances.iterator(); iter.hasNext();) {
			Object instance = iter.next();
			if (!(instance instanceof EventLogConfig)) {
				continue;
			}
			EventLogConfig oldConfig = (EventLogConfig) instance;
			EventLogSettings newConfig = new EventLogSettings();
			newConfig._setIsPublished(true);
			newConfig.setKeyID(EventLogSettings.KEY_ID);
			newConfig.setLogLevel(oldConfig.logLevel);
			newConfig.setLoggingEnabled(Boolean.TRUE);
			newConfig.setDirectory("logs");
			newConfig.setInactivityQueryTimeoutSec(new Integer(EventLogSettings.DEFAULT_QUERY_INACTIVITY_TIMEOUT_SEC));
			newConfig.setMaxIndexingThreads(new Integer(4)); // default is 4 indexing threads
			
			if (oldConfig.maxFileSize == null || oldConfig.maxFileSize.intValue() == 0) {
				newConfig.setSplitSizeMB(new Long(10));
			} else {
				// Integer division, so 10240000 bytes gives 10 MB, and any size below 1024000
				// gives 0.
				long splitSizeMB = oldConfig.maxFileSize.intValue() / 1024000; // convert bytes in Mbytes (divide by 1024 : Kbytes and divide by 1000 : Mbytes)
				newConfig.setSplitSizeMB(new Long(splitSizeMB)); 
			}
			if (oldConfig.maxBackupIndex == null || oldConfig.maxBackupIndex.intValue() == 0) {
				// A missing or zero backup count gives twice the split size, for example 20 MB
				// with the default split of 10 MB.
				newConfig.setArchiveSizeMB(new Long(newConfig.getSplitSizeMB().longValue() * 2));
			} else {
				// For example, a split of 10 MB with a backup count of 5 gives 50 MB.
				long archiveSizeMB = newConfig.getSplitSizeMB().longValue() * oldConfig.maxBackupIndex.intValue();
				newConfig.setArchiveSizeMB(new Long(archiveSizeMB));
			}
					
			newConfig.setArchivePeriodUnit(EventLogTimeUnit.DAY);
			newConfig.setArchivePeriod(new Integer(7)); // default is 7 days
					
			// default Log4J settings file
			String log4jPropertiesFilename = null;
			if (ProductInfo.isIxderioIntermediary()) {
				log4jPropertiesFilename = "SOAPstationEventLog.xml";
			} else if (ProductInfo.isIxderioServer()) {
				log4jPropertiesFilename = "LGServerEventLog.xml";
			} else if (ProductInfo.isIxderioAgent()) {
				log4jPropertiesFilename = "LGAgentEventLog.xml";
			}
			if (log4jPropertiesFilename != null) {
				// A resource that is not found leaves the Log4j settings unset.
				URL defaultLog4jPropertiesUrl = getClass().getClassLoader().getResource(log4jPropertiesFilename);
				if (defaultLog4jPropertiesUrl != null) {	
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					try {
						InputStream is = defaultLog4jPropertiesUrl.openStream();
						try {
							IOUtil.copy(is, baos);
						} finally {
							is.close();
						}
						// The bytes are decoded with the platform default charset.
						newConfig.setLog4jSettings(new String(baos.toByteArray()));
					} catch (IOException e) {
						// A read failure is logged, and the conversion continues without Log4j
						// settings.
						Log.log(new APIIOException(e));
					}		
				}
			}
			
			// The old entry is removed through the iterator, and the loop breaks right after the
			// new entry is appended at the end. The iterator is therefore never used on the
			// changed list, and only the first EventLogConfig is converted.
			iter.remove();
			instances.add(newConfig);
			break;
		}
		return instances;
    }

}
