/*
 * Abstracts one database: how to connect, and what SQL type names and binary literal syntax to
 * use, so table definitions and statements can be built without knowing the database.
 */
package se.elnolia.cello.persistence;

import java.util.Properties;

public interface JdbcHelper {

	public Properties getProperties();
	public String getUrl();
	public Object connect() throws JdbcConnectException;
	public Object connect(String url, Properties properties)
		throws JdbcConnectException;
	public String getBinary(byte[] value); 
	public String getStringType(); 
	public String getStringType(int length); 
	public String getFloatType(); 
	public String getDoubleType(); 
	public String getByteType(); 
	public String getShortType(); 
	public String getIntType(); 
	public String getBinaryType(); 
	public String getBooleanType(); 
	public String getDateType();
}
