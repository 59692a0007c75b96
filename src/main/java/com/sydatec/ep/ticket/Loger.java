/*
 * Appends timestamped messages to a fixed log file through one lazily created shared instance, and
 * each call opens, writes and closes that file.
 */
package com.sydatec.ep.ticket;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Loger {
	private String logfilepath;
	public static Loger loger = null;
	private Loger(){
		
	}
	public static Loger getInstance(){
		if(loger == null)
			loger = new Loger();
		return loger;		
	}
	public String Appendlog(String msg){
		Date date = new Date();
		try{
			File logfile = new File("/usr/sap/dbinfo/log/result.log");			
			FileWriter outlog = new FileWriter(logfile,true);
			try{
				outlog.write(new StringBuffer(date.toString()).append(" : ").append(msg).append("\n").toString());
			}finally{
				outlog.close();
			}
		}catch(Exception ex){
			// Errors are not thrown; the exception message is returned instead of the SUCC marker.
			return ex.getMessage();
		}
		return "SUCC";
	}
}
