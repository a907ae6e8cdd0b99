/*
 * Event log configuration with a level and optional backup count and file size, held as public
 * fields.
 */
package com.ixderio.eventlog;

import com.ixderio.LogLevel;
import com.ixderio.config.BaseData;

public class EventLogConfig extends BaseData {
    public LogLevel logLevel;
    public Integer  maxBackupIndex;
    public Integer  maxFileSize;
}
