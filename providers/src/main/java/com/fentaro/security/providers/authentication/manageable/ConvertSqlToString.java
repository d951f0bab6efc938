/*
 * Supplies Oracle SQL text for calendar boundaries relative to the database server's sysdate, each
 * wrapped in TO_CHAR so it yields a string in the session's default date format.
 */
package com.fentaro.security.providers.authentication.manageable;

public class ConvertSqlToString {
	
	public ConvertSqlToString(){
		
	}
	public String toDay(){
		
		// Only this one is a complete query, selecting from dual; the others are expressions to
		// embed in a larger statement.
		return " select TO_CHAR(trunc(sysDate)) from dual";
			
	}
	
 public String firstDayOfThisMonth(){
		
		return "TO_CHAR(trunc(to_date(SysDate, 'dd-mm-yyyy'), 'month'))";
			
	}
 
 public String lastDayOfThisMonth(){
		
		return "TO_CHAR(last_day(to_date(sysdate, 'dd-mm-yyyy')))";
			
	}
 
 public String firstDayOfThisYear(){
		
		return "TO_CHAR(TRUNC(TO_DATE(sysdate),'YEAR'))";
			
	}
 
 public String lastDayOfThisYear(){
		
		return "TO_CHAR(add_months(trunc(sysdate,'YYYY')-1,12))";
			
	}
 
 public String firstDayOfLastMonth(){
		
		return "TO_CHAR(trunc( add_months( sysdate, -1 ), 'MM' ))";
			
	}
 
 public String endDayOfLastMonth(){
		
		return "TO_CHAR(TRUNC(SYSDATE,'MONTH')-1)";
			
	}
 
 public String endDayOfLastYear(){
		
		return "TO_CHAR(trunc(to_date(sysdate,'dd-mon-yyyy'),'year')-1)";
			
	}
 
 public String firstDayOfLastYear(){
		
		return "TO_CHAR(add_months(TRUNC(TO_DATE(sysdate),'YEAR'),-12))";
			
	}
 
}
