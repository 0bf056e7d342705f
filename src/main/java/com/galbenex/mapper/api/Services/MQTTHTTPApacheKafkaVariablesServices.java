package com.galbenex.mapper.api.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads KafkaMapper.cfg again on every call and wraps the requested entry in a JSON object under
 * the key "value".
 */
public class MQTTHTTPApacheKafkaVariablesServices {
	public JSONObject getMQTTHTTPApacheKafkaVariables (String variableName) throws FileNotFoundException, IOException, ParseException {
		Properties prop = new Properties();
		/* Setting variables for install jar folder path */
		String jarFile = null;
		String jarDirectory = null;
		int cutFileSeperator = 0;
		int cutSemicolon = -1;
		// The absolute form keeps a separator even when the jar is started from its own folder.
		jarFile = new File(System.getProperty("java.class.path")).getAbsolutePath();
		cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
		jarDirectory = jarFile.substring(0,cutFileSeperator);
		cutSemicolon = jarDirectory.lastIndexOf(';');
		jarDirectory = jarDirectory.substring(cutSemicolon+1,jarDirectory.length());
    	File file = new File (jarDirectory+System.getProperty("file.separator")+"/Micro_Services/KafkaMapper.cfg");
    	/* Where KafkaMapper.cfg is, otherwise look for it in the fallback folder */
		if (file.exists() && !file.isDirectory()) {
			try (InputStream input = new FileInputStream(file)) {
				prop.load(input);
			}
		} else {
			// Same fallback as the logger.
			file = new File ("../Micro_Services/KafkaMapper.cfg");
			if (file.exists() && !file.isDirectory()) {
				try (InputStream input = new FileInputStream(file)) {
					/* Getting values */
					prop.load(input);
				}
			} else {
				System.err.println("Please, place the config folder and file at the correct site.");
			}
			
		}
		JSONObject configurationVariable = new JSONObject();
		// When neither config file exists, the object stays empty, so get("value") returns null
		// for callers.
		if (file.exists()) {
			// A missing key is handed on as an empty string, the way callers test for an unset value.
			if (prop.getProperty(variableName) == null) {
				configurationVariable.put("value", "");
				// The logger reads its own path through this method, so a missing path is only
				// printed; logging it would call this method again without end.
				if (!variableName.equals("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH")) {
					MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, write a valid config String inside the '" + variableName + "' column.","error");
				}
				System.err.println("Please, write a valid config String inside the '" + variableName + "' column.");
			} else {
				configurationVariable.put("value", prop.getProperty(variableName));
			}
		}
		return configurationVariable;
	}
}
