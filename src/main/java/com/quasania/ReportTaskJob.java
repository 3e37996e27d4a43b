package com.quasania;

/**
 * Log tag only: ReportJob3 logs a missing request record under this class.
 */
public class ReportTaskJob {
}
